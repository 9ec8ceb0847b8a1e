/*
 * Checks TsmClient's link to the proxy and the card. It covers binding and unbinding, a bind that
 * fails, the UICC state with and without an applet, and raw APDU exchange over a logical channel
 * opened by an AID given as hex or bytes.
 */
package com.priralio.usimlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowSecureElementService.MockApplet;

public class TsmClientTest extends ProxyTestBase {
    static final String AID = "A0000000031010";

    @Test
    public void connectsToTheProxyAndDisconnects() {
        TsmClient client = connect();
        assertTrue(connected);

        client.disconnectFromService();
        // The unbind is recorded by the shadow application. Once unbound, the client refuses card
        // calls with IllegalStateException rather than returning a state.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertThrows(IllegalStateException.class, client::getUICCState);
    }

    @Test
    public void aBindThatFailsIsReported() {
        // Declaring the proxy's action unbindable makes the bind fail, so only
        // onServiceConnectFail fires.
        shadowOf(app).declareActionUnbindable("com.priralio.tsmproxy.ITsmClientService");
        connect();
        assertTrue(connectFailed);
        assertFalse(connected);
    }

    @Test
    public void uiccStateTellsWhetherTheUsimIsReachable() {
        // With no applet put, the state is unusable. A single applet is enough to make it usable,
        // as a second client reads.
        assertEquals(TsmClient.UICC_STATE_CODE_UNUSABLE, connect().getUICCState());

        putApplet(AID, "9000");
        assertEquals(TsmClient.UICC_STATE_CODE_USABLE, connect().getUICCState());
    }

    @Test
    public void apduChannelToAnApplet() throws Exception {
        MockApplet applet = putApplet(AID, "6F0784" + "05A0000000039000", "0102039000", "9000");
        TsmClient client = connect();

        assertTrue(client.openChannel(AID));
        // The select response comes back whole, with its 9000 status word included.
        assertEquals("6F078405A0000000039000", TsmUtil.bytesToHex(client.getSelectResponse()));
        // APDUs may be given as hex or as bytes. Each takes the next queued answer, and the applet
        // records the bytes it received.
        assertEquals("0102039000", TsmUtil.bytesToHex(client.transmitApdu("00B2010C00")));
        assertArrayEquals(TsmUtil.hexToBytes("9000"), client.transmitApdu(new byte[] {0x00, (byte) 0xCA, 0x01, 0x00, 0x00}));
        assertEquals("00B2010C00", TsmUtil.bytesToHex(applet.getAdpuRequests().get(0)));
        client.closeChannel();

        assertTrue(client.openChannel(TsmUtil.hexToBytes(AID)));
        client.closeChannel();
        assertTrue(client.openChannel(TsmUtil.hexToBytes(AID), 0x04));
        // The channel opened just before is left open. An AID that has no applet still gives
        // false.
        assertFalse(client.openChannel("D410000003000199"));
    }
}
