/*
 * Checks that the common API refuses an auth key that is not valid. The test registers itself as
 * the listener, sets the key, asks for the IMEI and runs the main looper until onError fires.
 * Every onRequest callback stores into value, so a null value proves that no identifier was
 * delivered by any of them.
 */
package com.priralio.usimlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

/** The common API: its values only behind an auth key that is the caller's own. */
public class CommonApiTest extends ProxyTestBase implements CommonApiRequestListener {
    JSONObject error;
    String value;

    @Test
    public void anAuthKeyThatIsNotValidIsRefused() throws Exception {
        TsmClient client = connect();
        client.setCommonApiListener(this);
        client.setCommonApiAuthKey("bm29TIPrQYS3qYgho5O5SRU0UNSztK==");

        client.requestImei();
        // The refusal comes back through the listener, not as the call's result, so the looper
        // must be run until it arrives.
        waitFor(() -> error != null);
        assertEquals("requestImei", error.getString("reqType"));
        assertEquals("1001", error.getString("errorCode"));
        assertNull(value);
    }

    @Override
    public void onRequestDeviceId(String deviceId) {
        value = deviceId;
    }

    @Override
    public void onRequestImei(String imei) {
        value = imei;
    }

    @Override
    public void onRequestMeid(String meid) {
        value = meid;
    }

    @Override
    public void onRequestSimSerialNumber(String simSerialNumber) {
        value = simSerialNumber;
    }

    @Override
    public void onRequestSubscriberId(String subscriberId) {
        value = subscriberId;
    }

    @Override
    public void onRequestSerial(String serial) {
        value = serial;
    }

    @Override
    public void onError(JSONObject error) {
        this.error = error;
    }
}
