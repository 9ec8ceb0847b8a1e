package com.priralio.usimlib;

parcelable TsmRequest;
