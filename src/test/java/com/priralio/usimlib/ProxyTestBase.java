/*
 * Shared setup for the proxy tests. connect builds a TsmClient on Robolectric's application,
 * starts the bind and blocks until the connect listener reports success or failure. putApplet
 * registers a MockApplet that tests then reach through that client. waitFor runs the main looper
 * so that callbacks are delivered.
 */
package com.priralio.usimlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSecureElementService.MockApplet;
import org.robolectric.shadows.ShadowSecureElementService;

import java.util.function.BooleanSupplier;

/** What the tests share: a client app connected to the proxy as Android binds it, and a USIM's applets. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProxyTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Flags written by the connect listener on the main looper and read by tests after connect
     * returns.
     */
    protected boolean connected;
    protected boolean connectFailed;

    protected TsmClient connect() {
        // Cleared so that a second connect in the same test waits for its own client rather than
        // ending on the first client's success.
        connected = false;
        TsmClient client = new TsmClient(app);
        client.setConnectListener(new TsmClientConnectListener() {
            @Override
            public void onServiceConnected() {
                connected = true;
            }

            @Override
            public void onServiceConnectFail() {
                connectFailed = true;
            }
        });
        client.connectToService();
        // connectToService only starts the bind. The listener fires when the main looper runs,
        // which waitFor drives.
        waitFor(() -> connected || connectFailed);
        return client;
    }

    /** An applet on the USIM (reader SIM1): its select response and the answers to the APDUs it gets. */
    protected static MockApplet putApplet(String aid, String selectResponse, String... apduResponses) {
        // Every applet is put on reader SIM1. The hex strings become raw bytes, and the select
        // response keeps its status word.
        MockApplet applet = new MockApplet("SIM1", TsmUtil.hexToBytes(aid));
        applet.setSelectResponse(TsmUtil.hexToBytes(selectResponse));
        // Answers are queued in call order, one for each APDU the applet receives.
        for (String response : apduResponses) {
            applet.addApduResponse(TsmUtil.hexToBytes(response));
        }
        ShadowSecureElementService.addMockApplet(applet);
        return applet;
    }

    /** Runs the main looper until done holds: answers from the proxy's worker threads arrive there. */
    protected static void waitFor(BooleanSupplier done) {
        // A ten-second limit, so a callback that never comes fails the test with "timed out"
        // instead of blocking it.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks posted to the main looper so far. The 5 ms sleep gives worker
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
