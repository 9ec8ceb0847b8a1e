/*
 * Robolectric tests that drive the proxy through a TsmClient from ProxyTestBase against a local
 * TSM server stub. The telephony shadow controls carrier privileges and the line number. The test
 * itself is the state listener, so state and progress capture the proxy's callbacks, and waitFor
 * is needed because the ARAM issue answers on a worker thread. They cover agent state changes,
 * answers that carry their own state_code, the carrier-privilege screen's dialogs and retry, the
 * boot path, and SIM removal.
 */
package com.priralio.tsmproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.priralio.tsmproxy.install.aram.InstallAraMActivity;
import com.priralio.tsmproxy.install.aram.InstallAraMInfoDialog;
import com.priralio.usimlib.AgentStateListener;
import com.priralio.usimlib.ProxyTestBase;
import com.priralio.usimlib.TsmClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

import tsm.TsmServerStub;

/** Carrier privileges: agent state, the screen, boot and SIM removal. */
public class AgentStateTest extends ProxyTestBase implements AgentStateListener {
    TsmServerStub server;
    ShadowTelephonyManager telephony;
    /**
     * Null until onRequestState fires. Tests reset it to null before each wait, so an earlier
     * result is not mistaken for the next.
     */
    Integer state;
    JSONObject progress;

    @Override
    public void onRequestState(int stateCode) {
        state = stateCode;
    }

    @Override
    public void onProgressChanged(JSONObject progress) {
        this.progress = progress;
    }

    @Before
    public void setUp() throws Exception {
        server = new TsmServerStub();
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The proxy sends the line number as ctn in every ARAM issue, and the tests check it
        // arrives unchanged.
        telephony.setLine1Number("01012345678");
    }

    @After
    public void tearDown() {
        server.close();
    }

    TsmClient connectClient() {
        TsmClient client = connect();
        client.setStateListener(this);
        // Points this client at the stub; the boot path has no client and so does not use this
        // address.
        client.setServerAddr(server.url());
        return client;
    }

    @Test
    public void agentStateIssuesAramWhereThereAreNoCarrierPrivileges() throws Exception {
        TsmClient client = connectClient();
        telephony.setHasCarrierPrivileges(true);
        // With privileges the state is USABLE and no issue starts; without them the first call
        // returns UNUSABLE and starts one.
        assertEquals(TsmClient.STATE_CODE_USABLE, client.requestAgentState());

        telephony.setHasCarrierPrivileges(false);
        assertEquals(TsmClient.STATE_CODE_UNUSABLE, client.requestAgentState());
        waitFor(() -> state != null);
        // The stored flag shows the stub's answer counted as issued, after which both the agent
        // state and the UICC state report a reboot.
        assertEquals(TsmClient.STATE_CODE_REQUIRE_REBOOT, (int) state);
        assertNotNull(progress);
        assertEquals("issueAram", server.received.get(0).getString("type"));
        assertEquals("01012345678", server.received.get(0).getString("ctn"));
        assertTrue(Prefs.isIssuedARAM(app));
        assertEquals(TsmClient.STATE_CODE_REQUIRE_REBOOT, client.requestAgentState());
        assertEquals(TsmClient.UICC_STATE_CODE_REBOOT, client.getUICCState());
    }

    @Test
    public void agentStateFromTheAnswer() throws Exception {
        TsmClient client = connectClient();
        // A success answer that names its own state_code: the proxy passes it through unchanged
        // while still storing the issue.
        server.queueAnswer("{\"result_code\":\"0000\",\"state_code\":2007}");
        client.requestAgentState();
        waitFor(() -> state != null);
        assertEquals(TsmClient.STATE_CODE_USIM_REMOUNT, (int) state);

        // Cleared so the next call sees UNUSABLE again and issues once more instead of returning
        // REQUIRE_REBOOT.
        Prefs.setIsIssuedARAM(app, false);
        state = null;
        server.queueAnswer("{\"result_code\":\"4001\",\"state_code\":2006}");
        client.requestAgentState();
        waitFor(() -> state != null);
        assertEquals(TsmClient.STATE_CODE_SMSGW_SMSC_UNSUPPORTED, (int) state);
        // A refusal leaves the flag unset even though the server sent a state_code.
        assertFalse(Prefs.isIssuedARAM(app));

        state = null;
        // With the stub closed the post fails. The proxy then answers EXCP with no state_code, and
        // optInt falls back to UNUSABLE.
        server.close();
        client.requestAgentState();
        waitFor(() -> state != null);
        assertEquals(TsmClient.STATE_CODE_UNUSABLE, (int) state);
    }

    InstallAraMActivity startScreen(TsmClient client) {
        // WAITING without privileges. The proxy's start intent is then fed to a real activity, so
        // the screen runs its issue through the local broadcast.
        assertEquals(TsmClient.STATE_CODE_WAITING, client.requestAgentStateWithUI());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallAraMActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("01012345678", start.getStringExtra("ctn"));
        return Robolectric.buildActivity(InstallAraMActivity.class, start).setup().get();
    }

    /** Waits for the screen's result dialog; the progress dialog before it followed the issue to 100%. */
    static AlertDialog awaitResultDialog() {
        // Polls because the answer arrives on a worker thread. Indexing size minus 2 relies on the
        // result dialog being the latest one shown.
        waitFor(() -> !((InstallAraMInfoDialog) ShadowDialog.getLatestDialog()).isShowingProgress());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(message(shown.get(shown.size() - 2)).endsWith("100%"));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message_tv)).getText().toString();
    }

    @Test
    public void theScreenShowsTheResultAndReportsIt() {
        InstallAraMActivity screen = startScreen(connectClient());
        AlertDialog result = awaitResultDialog();
        // The success text for a plain 0000 answer with no state_code.
        assertEquals(app.getString(R.string.state_code_contents_2003), message(result));

        // After the negative button, the test expects the client to get REQUIRE_REBOOT through
        // onRequestState and the screen to be finishing.
        result.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> state != null);
        assertEquals(TsmClient.STATE_CODE_REQUIRE_REBOOT, (int) state);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theScreenRetriesAfterTheServerRefuses() {
        // One refusal is queued; the retry gets the stub's next answer, which the test expects to
        // be a success.
        server.queueAnswer("{\"result_code\":\"1234\",\"result_msg\":\"refused\"}");
        startScreen(connectClient());
        AlertDialog refused = awaitResultDialog();
        // The refusal text carries the server's result_code, which the proxy forwards in its
        // result broadcast.
        assertEquals(app.getString(R.string.state_code_contents_2004, "1234"), message(refused));

        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the refusal dialog to be replaced first, or awaitResultDialog could return the
        // old one.
        waitFor(() -> ShadowDialog.getLatestDialog() != refused);
        AlertDialog result = awaitResultDialog();
        assertEquals(app.getString(R.string.state_code_contents_2003), message(result));
        // Both the refused issue and the retry reached the server.
        assertEquals(2, server.received.size());
    }

    @Test
    public void withCarrierPrivilegesNoScreenStarts() {
        TsmClient client = connectClient();
        telephony.setHasCarrierPrivileges(true);
        assertEquals(TsmClient.STATE_CODE_USABLE, client.requestAgentStateWithUI());
        // USABLE comes back directly and no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootStartsTheProxyInTheForegroundToIssueAram() {
        // The receiver starts nothing for the first operator value and starts the service with cmd
        // "startService" for the second.
        telephony.setSimOperator("45005");
        new AgentBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        telephony.setSimOperator("45006");
        new AgentBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("startService", start.getStringExtra("cmd"));

        ServiceController<TsmClientService> service = Robolectric.buildService(TsmClientService.class, start);
        // The boot command must post a foreground notification, record that the issue was
        // requested, and leave the foreground once the issue answers.
        service.create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(Prefs.isRequestedIssueARAM(app));
        // Whatever the issue's answer, its end callback calls leaveForeground, which also clears
        // the stored foreground flag.
        waitFor(() -> shadowOf(service.get()).isForegroundStopped());
        assertFalse(Prefs.isStartedForegroundService(app));
    }

    @Test
    public void simRemovalForgetsTheAramIssue() {
        Prefs.setIsIssuedARAM(app, true);
        // A SIM change reporting ABSENT must clear the stored issue, so agentState stops reporting
        // REQUIRE_REBOOT for the next card.
        Intent intent = new Intent("android.intent.action.SIM_STATE_CHANGED");
        intent.putExtra("ss", "ABSENT");
        new AgentBroadcastReceiver().onReceive(app, intent);
        assertFalse(Prefs.isIssuedARAM(app));
    }
}
