package com.priralio.tsmproxy;

import com.priralio.tsmproxy.ITsmClientServiceListener;
import com.priralio.usimlib.TsmRequest;

interface ITsmClientService {
    int registerClient(ITsmClientServiceListener listener);
    void unregisterClient(int regId);
    void setServerType(int regId, int serverType);
    void setServerAddr(int regId, String serverAddr);
    void startRequest(int regId, in TsmRequest req);
    void stopRequest(int regId);
    int getUICCState();
    boolean openChannel(int regId, in byte[] aid, int p2);
    byte[] getSelectResponse(int regId);
    byte[] transmitApdu(int regId, in byte[] apdu);
    void closeChannel(int regId);
    int requestAgentState(int regId, String ctn);
    int requestAgentStateWithUI(int regId, String ctn);
    void requestDeviceId(int regId, String authKey);
    void requestImei(int regId, String authKey);
    void requestMeid(int regId, String authKey);
    void requestSimSerialNumber(int regId, String authKey);
    void requestSubscriberId(int regId, String authKey);
    void requestSerial(int regId, String authKey);
}
