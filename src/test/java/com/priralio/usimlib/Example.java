/*
 * Walks once through the client and prints each result: connect, the UICC state, an APDU channel
 * to an applet, a transit balance read, then one TSM request sent to TsmServerStub.
 */
package com.priralio.usimlib;

import org.json.JSONObject;
import org.junit.Test;

import tsm.TsmServerStub;

/**
 * The start: Robolectric stands in for Android and, through its OMAPI shadow, for the USIM. The host's
 * part starts the TSM server's stand-in and puts the card's applets on the USIM; Android creates and
 * binds the proxy when a client app connects. Then it uses TsmClient as a client app would and prints what comes back.
 * Run: mvn -q test -Dtest=Example
 */
public class Example extends ProxyTestBase {
    @Test
    public void run() throws Exception {
        TsmServerStub server = new TsmServerStub();
        // The first applet answers the one APDU sent below. The second gives the balance 0000C350,
        // which is 50000.
        putApplet("A0000000031010", "6F0784" + "05A0000000039000", "0102039000");
        putApplet("D4100000030001", "9000", "0000C3509000");

        TsmClient client = connect();
        System.out.println("connected: " + connected);
        System.out.println("UICC state: " + client.getUICCState());
        System.out.println("open channel: " + client.openChannel("A0000000031010"));
        System.out.println("select response: " + TsmUtil.bytesToHex(client.getSelectResponse()));
        System.out.println("APDU 00B2010C00 -> " + TsmUtil.bytesToHex(client.transmitApdu("00B2010C00")));
        client.closeChannel();
        System.out.println("T-money balance: " + client.getTmoneyBalance());

        // A one-slot array, because the anonymous listener can only write through an effectively
        // final variable.
        TsmResponse[] answer = new TsmResponse[1];
        client.setRequestListener(new TsmClientRequestListener() {
            @Override
            public void onProgressChanged(JSONObject progress) {
            }

            @Override
            public void onRequestStopped(TsmRequest req, TsmResponse res) {
                answer[0] = res;
            }
        });
        // The issue request goes over HTTP to the address set here.
        client.setServerAddr(server.url());
        client.requestIssueApplet("A0000000031010");
        // requestIssueApplet returns at once and the answer arrives later through the listener,
        // hence the wait.
        waitFor(() -> answer[0] != null);
        System.out.println("issueApplet -> " + answer[0]);
        System.out.println("agent state: " + client.requestAgentState());

        // Unbind from the proxy first, then stop the HTTP server.
        client.disconnectFromService();
        server.close();
    }
}
