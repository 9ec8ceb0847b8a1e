/*
 * Sends TSM requests through the proxy to TsmServerStub over HTTP and checks both sides: the JSON
 * the server received and the TsmResponse handed to the listener. The test is its own listener.
 * setUp starts the server, connects and points the client at it, and tearDown stops the server.
 * Requests are asynchronous, so each answer is awaited with awaitAnswer.
 */
package com.priralio.usimlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;

import tsm.TsmServerStub;

/** TSM requests through the proxy to the TSM server's stand-in. */
public class TsmRequestTest extends ProxyTestBase implements TsmClientRequestListener {
    TsmServerStub server;
    TsmClient client;
    JSONObject progress;
    TsmRequest stoppedReq;
    TsmResponse stoppedRes;

    @Override
    public void onProgressChanged(JSONObject progress) {
        this.progress = progress;
    }

    @Override
    public void onRequestStopped(TsmRequest req, TsmResponse res) {
        stoppedReq = req;
        stoppedRes = res;
    }

    @Before
    public void setUp() throws Exception {
        server = new TsmServerStub();
        client = connect();
        client.setRequestListener(this);
        client.setServerAddr(server.url());
    }

    @After
    public void tearDown() {
        server.close();
    }

    TsmResponse awaitAnswer() {
        // Cleared after the request is sent but before the looper runs. Answers reach the listener
        // through the main looper, so only this request's answer can end the wait.
        stoppedRes = null;
        waitFor(() -> stoppedRes != null);
        return stoppedRes;
    }

    @Test
    public void appletRequest() throws Exception {
        client.setClientId("client1");
        client.setAppKey("key1");
        client.requestIssueApplet("A0000000031010");

        TsmResponse res = awaitAnswer();
        // TsmServerStub echoes the request's fields, so the type issueApplet comes back along with
        // result_code 0000.
        assertEquals("0000", res.getString("result_code"));
        assertEquals("issueApplet", res.getString("type"));
        assertNotNull(progress);
        JSONObject received = server.received.get(0);
        assertEquals("A0000000031010", received.getString("aid"));
        // Issuing an applet is sent as the INSTALL run type.
        assertEquals("INSTALL", received.getString("applet_run_type"));
        // The agent string joins PHONE, the client ID, the proxy's package and the app key with
        // semicolons.
        assertEquals("PHONE;client1;com.priralio.tsmproxy;key1", received.getString("tsm_agent"));
        // The listener gets the client's own mReq object.
        assertSame(client.mReq, stoppedReq);
    }

    @Test
    public void informationQuery() throws Exception {
        // The number's +82 prefix becomes 0, so +821012345678 is sent as ctn 01012345678.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+821012345678");
        client.requestUiccId();

        assertEquals("0000", awaitAnswer().getString("result_code"));
        assertEquals("uiccId", server.received.get(0).getString("type"));
        assertEquals("01012345678", server.received.get(0).getString("ctn"));

        // A null first argument is refused without sending anything. Nothing is in progress
        // afterwards, and the next request sent is the server's second entry.
        client.requestIsMnoUser(null, "");
        assertFalse(client.isRequesting);
        client.requestIsMnoUser("9001011", "CI1");
        assertEquals("0000", awaitAnswer().getString("result_code"));
        assertEquals("9001011", server.received.get(1).getString("birth_gender"));
    }

    @Test
    public void anAddressSetBeforeConnectingAndARequestWithNoListenerServe() throws Exception {
        // This client sets its address before connecting and has no listener at first, so
        // connect() is not used here. mService being set shows that the bind is done.
        TsmClient early = new TsmClient(app);
        early.setServerAddr(server.url());
        early.connectToService();
        waitFor(() -> early.mService != null);

        early.requestUiccId();
        // With no listener to hear the answer, isRequesting turning false marks the end of the
        // request.
        waitFor(() -> !early.isRequesting);
        early.setRequestListener(this);
        early.requestUiccId();
        assertEquals("0000", awaitAnswer().getString("result_code"));
        // Two requests at the server show that the one sent without a listener still went out.
        assertEquals(2, server.received.size());
    }

    @Test
    public void walletQuery() throws Exception {
        client.requestWalletBanner("P01", "CREDIT");

        assertEquals("0000", awaitAnswer().getString("result_code"));
        JSONObject received = server.received.get(0);
        assertEquals("banner", received.getString("type"));
        assertEquals("P01", received.getString("partner_code"));
        assertEquals("CREDIT", received.getString("service_type"));
    }

    @Test
    public void errorAnswersReachTheListener() throws Exception {
        // A queued answer replaces the echo, and its result_code reaches the listener unchanged.
        server.queueAnswer("{\"result_code\":\"1001\",\"result_msg\":\"no such applet\"}");
        client.requestDeleteApplet("A0000000031010");
        assertEquals("1001", awaitAnswer().getString("result_code"));

        // With the server stopped, the connection fails and the client reports EXCP.
        server.close();
        client.requestLockApplet("A0000000031010");
        assertEquals("EXCP", awaitAnswer().getString("result_code"));
    }

    @Test
    public void aStoppedRequestEndsAndANewOneIsAccepted() throws Exception {
        // A listening socket that never answers, so the request waits until stopRequest ends it
        // with STOP.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.setServerAddr("http://127.0.0.1:" + silent.getLocalPort() + "/tsm");
            client.requestAppletStatus("A0000000031010");
            client.stopRequest();
            assertEquals("STOP", awaitAnswer().getString("result_code"));
        }

        client.setServerAddr(server.url());
        client.requestAppletStatus("A0000000031010");
        assertEquals("0000", awaitAnswer().getString("result_code"));
        // Only the second request reached TsmServerStub, because the stopped one went to the
        // silent socket.
        assertEquals(1, server.received.size());
    }
}
