package com.priralio.tsmproxy;

import com.priralio.usimlib.TsmResponse;

interface ITsmClientServiceListener {
    void onSEServiceConnected();
    void onProgressChanged(String progress, String msg);
    void onRequestStopped(in TsmResponse res);
    void onRequestState(int stateCode);
    void onAgentStateProgressChanged(String progress, String msg);
    void onRequestDeviceId(String deviceId);
    void onRequestImei(String imei);
    void onRequestMeid(String meid);
    void onRequestSimSerialNumber(String simSerialNumber);
    void onRequestSubscriberId(String subscriberId);
    void onRequestSerial(String serial);
    void onError(String errorCode, String errorMsg, String reqType);
}
