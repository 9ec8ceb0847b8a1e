package com.priralio.usimlib;

parcelable TsmResponse;
