/*
 * Bound service that lets client apps reach a TSM server and the USIM. Each registration gets an
 * increasing id keyed to a Client record holding its listener, server choice, secure element
 * wrapper and current request thread. Server requests run on RequestTask threads that post JSON
 * and always report through onRequestStopped. ARAM issue runs on its own thread and is started
 * from the binder, from the carrier-privilege screen by local broadcast, and from the boot
 * command. agentState combines the carrier-privilege check, the stored issue flag and the
 * in-flight flag.
 */
package com.priralio.tsmproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.priralio.se.SmartMXUICC;
import com.priralio.tsmproxy.install.aram.InstallAraMActivity;
import com.priralio.usimlib.TsmClient;
import com.priralio.usimlib.TsmRequest;
import com.priralio.usimlib.TsmResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The proxy that client apps bind: it carries their requests to the TSM server, their APDUs to the
 * USIM, and issues ARAM for carrier privileges.
 */
public class TsmClientService extends Service {
    static final String TAG = "TsmClientService";
    static final String PERMISSION_LOCAL_BROADCAST = "com.priralio.tsmproxy.LOCAL_BROADCAST";
    static final String ACTION_REQUEST_CARRIER_PRIVILIGES = "com.priralio.tsmproxy.ACTION_REQUEST_CARRIER_PRIVILIGES";
    static final String ACTION_RESPONSE_CARRIER_PRIVILIGES = "com.priralio.tsmproxy.ACTION_RESPONSE_CARRIER_PRIVILIGES";
    static final String ACTION_AGENT_STATE_PROGRESS_CHANGED = "com.priralio.tsmproxy.ACTION_AGENT_STATE_PROGRESS_CHANGED";
    static final String ACTION_CALL_ON_REQUEST_STATE = "com.priralio.tsmproxy.ACTION_CALL_ON_REQUEST_STATE";
    static final String NOTIFICATION_CHANNEL_ID = "tsmproxy";
    /**
     * Must not be 0, which startForeground rejects.
     */
    static final int NOTIFICATION_ID = 1;
    // The proxy's own key: a common API auth key is the caller's package name encrypted under it.
    static final String COMMON_API_KEY = "pR4ajy51RshEh4zr";

    /**
     * Lets lambdas call client listeners that throw RemoteException. In startAramIssue one thrown
     * from progress falls into the general catch and becomes an EXCP answer, while one thrown from
     * end is only logged.
     */
    interface Callback<T> {
        void call(T value) throws RemoteException;
    }

    /**
     * Per-registration state touched by binder threads and worker threads; task is volatile
     * because RequestTask clears it from its own thread while binder calls read it.
     */
    static class Client {
        final ITsmClientServiceListener listener;
        int serverType;
        String serverAddr;
        SmartMXUICC se;
        volatile RequestTask task;

        Client(ITsmClientServiceListener listener) {
            this.listener = listener;
        }
    }

    /**
     * A concurrent map because binder threads write it while the SE-connected callback and worker
     * threads read it.
     */
    final Map<Integer, Client> mClients = new ConcurrentHashMap<>();
    final AtomicInteger mLastRegId = new AtomicInteger();
    /**
     * Set once the OMAPI service connects, so clients registering later still get
     * onSEServiceConnected from registerClient.
     */
    volatile boolean mIsSEConnected;
    /**
     * True while an ARAM issue thread runs; agentState turns it into WAITING.
     */
    volatile boolean mIsIssuingARAM;
    /**
     * Registration id of the client that started the carrier-privilege screen, remembered so the
     * screen's later ACTION_CALL_ON_REQUEST_STATE reaches the same listener.
     */
    int mUiClientId;

    /** Carries one client's request to the TSM server and always ends with onRequestStopped. */
    class RequestTask extends Thread {
        final Client client;
        final TsmRequest req;
        /**
         * Set by post once the connection exists, so cancel can disconnect it from another thread.
         */
        volatile HttpURLConnection conn;
        /**
         * Guarded by the lock of end, so only the first end call reports.
         */
        boolean ended;

        RequestTask(Client client, TsmRequest req) {
            this.client = client;
            this.req = req;
        }

        @Override
        public void run() {
            TsmResponse res;
            // A failed post, or a RemoteException from the progress listener, becomes an EXCP
            // answer instead of escaping the thread.
            try {
                client.listener.onProgressChanged("0%", "connecting to the TSM server");
                res = post(serverAddr(client), req, this);
                client.listener.onProgressChanged("100%", "answered");
            } catch (Exception e) {
                Util.loge(TAG, "startRequest", e);
                res = errorResponse("EXCP", "TSM server unreachable: " + e.getMessage());
            }
            end(res);
        }

        /**
         * When cancel and the normal finish race, whichever enters first clears client.task and
         * reports; the other returns at the flag.
         */
        synchronized void end(TsmResponse res) {
            if (ended) {
                return;
            }
            ended = true;
            client.task = null;
            try {
                client.listener.onRequestStopped(res);
            } catch (RemoteException e) {
                Util.loge(TAG, "onRequestStopped", e);
            }
        }

        /**
         * Reports STOP before disconnecting, so the failure that disconnect then causes in run is
         * dropped by the ended flag and never reaches the client.
         */
        void cancel() {
            end(errorResponse("STOP", "request stopped"));
            HttpURLConnection c = conn;
            if (c != null) {
                c.disconnect();
            }
        }
    }

    private final ITsmClientService.Stub mBinder = new ITsmClientService.Stub() {
        @Override
        public int registerClient(ITsmClientServiceListener listener) throws RemoteException {
            // Ids start at 1 and are never reused within the process. A stale id after
            // unregisterClient therefore maps to no client, and so does a default of 0.
            int regId = mLastRegId.incrementAndGet();
            mClients.put(regId, new Client(listener));
            // The SE may have connected before this client registered; telling it here means it
            // does not wait for a callback that already fired.
            if (mIsSEConnected) {
                listener.onSEServiceConnected();
            }
            return regId;
        }

        @Override
        public void unregisterClient(int regId) {
            Client c = mClients.remove(regId);
            // Releases the client's channel and session on the reader when the client leaves.
            if (c != null && c.se != null) {
                c.se.closeChannel();
            }
        }

        @Override
        public void setServerType(int regId, int serverType) {
            // Used only where no serverAddr is set; serverAddr picks the resources entry at this
            // index.
            mClients.get(regId).serverType = serverType;
        }

        @Override
        public void setServerAddr(int regId, String serverAddr) {
            mClients.get(regId).serverAddr = serverAddr;
        }

        @Override
        public void startRequest(int regId, TsmRequest req) {
            Client c = mClients.get(regId);
            // The task runs on its own thread, so this binder call returns at once and the answer
            // arrives through the listener.
            c.task = new RequestTask(c, req);
            c.task.start();
        }

        @Override
        public void stopRequest(int regId) {
            // Read once into a local because end can null the field from the worker thread between
            // the check and the call.
            RequestTask task = mClients.get(regId).task;
            if (task != null) {
                task.cancel();
            }
        }

        @Override
        public int getUICCState() {
            // A stored ARAM issue without carrier privileges yet means the USIM needs a reboot,
            // and this is reported ahead of reader presence.
            if (agentState() == TsmClient.STATE_CODE_REQUIRE_REBOOT) {
                return TsmClient.UICC_STATE_CODE_REBOOT;
            }
            // Builds a throwaway wrapper only to see whether a USIM reader with a card exists.
            // UNUSABLE also covers an OMAPI service not yet connected.
            return SmartMXUICC.createSmartMXUICC() != null
                    ? TsmClient.UICC_STATE_CODE_USABLE : TsmClient.UICC_STATE_CODE_UNUSABLE;
        }

        @Override
        public boolean openChannel(int regId, byte[] aid, int p2) {
            Client c = mClients.get(regId);
            // The wrapper is made on first open and kept for the client's later calls. If no
            // reader is found it stays null, and the next open tries again.
            if (c.se == null) {
                c.se = SmartMXUICC.createSmartMXUICC();
            }
            try {
                // With no reader this returns false without trying to open.
                return c.se != null && c.se.openChannel(aid, p2);
            } catch (IOException e) {
                Util.loge(TAG, "openChannel", e);
                return false;
            }
        }

        @Override
        public byte[] getSelectResponse(int regId) {
            Client c = mClients.get(regId);
            return c.se == null ? null : c.se.getSelectResponse();
        }

        @Override
        public byte[] transmitApdu(int regId, byte[] apdu) {
            Client c = mClients.get(regId);
            // The IOException the wrapper throws when no channel is open comes back to the client
            // as null, the same as having no reader.
            try {
                return c.se == null ? null : c.se.transmit(apdu);
            } catch (IOException e) {
                Util.loge(TAG, "transmitApdu", e);
                return null;
            }
        }

        @Override
        public void closeChannel(int regId) {
            Client c = mClients.get(regId);
            if (c.se != null) {
                c.se.closeChannel();
            }
        }

        @Override
        public int requestAgentState(int regId, String ctn) {
            // Only UNUSABLE starts an issue; USABLE, WAITING and REQUIRE_REBOOT are just returned.
            // The caller gets the state from before the issue, and the result arrives later
            // through onRequestState with the answer's state_code.
            int state = agentState();
            if (state == TsmClient.STATE_CODE_UNUSABLE) {
                Client c = mClients.get(regId);
                startAramIssue(c, ctn, progress -> c.listener.onAgentStateProgressChanged(progress, "issuing ARAM"),
                        res -> c.listener.onRequestState(res.optInt("state_code", TsmClient.STATE_CODE_UNUSABLE)));
            }
            return state;
        }

        @Override
        public int requestAgentStateWithUI(int regId, String ctn) {
            // Anything short of USABLE, including WAITING or REQUIRE_REBOOT, opens the screen, and
            // the caller hears back through onRequestState once the screen reports.
            if (agentState() == TsmClient.STATE_CODE_USABLE) {
                return TsmClient.STATE_CODE_USABLE;
            }
            Intent intent = new Intent(TsmClientService.this, InstallAraMActivity.class);
            intent.putExtra("ctn", ctn);
            intent.putExtra("client_id", regId);
            // Needed because the start comes from a service rather than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return TsmClient.STATE_CODE_WAITING;
        }

        @Override
        public void requestDeviceId(int regId, String authKey) throws RemoteException {
            // The telephony getters can throw SecurityException without the needed permission;
            // answerCommonApi turns that into error 1002.
            answerCommonApi(regId, authKey, "requestDeviceId", l -> l.onRequestDeviceId(telephony().getDeviceId()));
        }

        @Override
        public void requestImei(int regId, String authKey) throws RemoteException {
            answerCommonApi(regId, authKey, "requestImei", l -> l.onRequestImei(telephony().getImei()));
        }

        @Override
        public void requestMeid(int regId, String authKey) throws RemoteException {
            answerCommonApi(regId, authKey, "requestMeid", l -> l.onRequestMeid(telephony().getMeid()));
        }

        @Override
        public void requestSimSerialNumber(int regId, String authKey) throws RemoteException {
            answerCommonApi(regId, authKey, "requestSimSerialNumber",
                    l -> l.onRequestSimSerialNumber(telephony().getSimSerialNumber()));
        }

        @Override
        public void requestSubscriberId(int regId, String authKey) throws RemoteException {
            answerCommonApi(regId, authKey, "requestSubscriberId",
                    l -> l.onRequestSubscriberId(telephony().getSubscriberId()));
        }

        @Override
        public void requestSerial(int regId, String authKey) throws RemoteException {
            answerCommonApi(regId, authKey, "requestSerial", l -> l.onRequestSerial(Build.getSerial()));
        }
    };

    /** The carrier-privilege screen's requests (InstallAraMActivity). */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only senders holding PERMISSION_LOCAL_BROADCAST reach here, as registered in
            // onCreate.
            if (ACTION_REQUEST_CARRIER_PRIVILIGES.equals(intent.getAction())) {
                // A missing extra gives 0, which is no registration id, so startAramIssue gets a
                // null client and falls back to the first server address.
                mUiClientId = intent.getIntExtra("client_id", 0);
                // Progress and result go back to the screen as broadcasts limited to the same
                // permission. result_code travels with state_code so the screen can show the
                // server's refusal code.
                startAramIssue(mClients.get(mUiClientId), intent.getStringExtra("ctn"), progress -> {
                    Intent progressIntent = new Intent(ACTION_AGENT_STATE_PROGRESS_CHANGED);
                    progressIntent.putExtra("progress", progress);
                    sendBroadcast(progressIntent, PERMISSION_LOCAL_BROADCAST);
                }, res -> {
                    Intent resultIntent = new Intent(ACTION_RESPONSE_CARRIER_PRIVILIGES);
                    resultIntent.putExtra("state_code", res.optInt("state_code", TsmClient.STATE_CODE_UNUSABLE));
                    resultIntent.putExtra("result_code", res.optString("result_code"));
                    sendBroadcast(resultIntent, PERMISSION_LOCAL_BROADCAST);
                });
            } else if (ACTION_CALL_ON_REQUEST_STATE.equals(intent.getAction())) {
                // Forwards the state the screen finally reports to the client that opened it; with
                // no such client it does nothing.
                Client c = mClients.get(mUiClientId);
                if (c != null) {
                    try {
                        c.listener.onRequestState(intent.getIntExtra("state_code", TsmClient.STATE_CODE_UNUSABLE));
                    } catch (RemoteException e) {
                        Util.loge(TAG, "onRequestState", e);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Flips mIsSEConnected and notifies every client registered so far; a listener that fails
        // is only logged, not removed.
        SmartMXUICC.connect(this, () -> {
            mIsSEConnected = true;
            for (Client c : mClients.values()) {
                try {
                    c.listener.onSEServiceConnected();
                } catch (RemoteException e) {
                    Util.loge(TAG, "onSEServiceConnected", e);
                }
            }
        });
        IntentFilter filter = new IntentFilter(ACTION_REQUEST_CARRIER_PRIVILIGES);
        filter.addAction(ACTION_CALL_ON_REQUEST_STATE);
        // Unregistered in onDestroy, so the receiver lives exactly as long as the service.
        registerReceiver(mLocalBroadcastReceiver, filter, PERMISSION_LOCAL_BROADCAST, null);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mLocalBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** At boot (AgentBroadcastReceiver): in the foreground, issue ARAM once per boot. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the boot path's "startService" command does anything; other starts just return.
        if (intent != null && "startService".equals(intent.getStringExtra("cmd"))) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            // The channel must exist before startForeground can post on it; creating an existing
            // channel again does not add a second one.
            nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .build());
            Prefs.setIsStartedForegroundService(this, true);
            // The request flag is set before the first issue and is not cleared here. A later
            // start that finds it set leaves the foreground at once without issuing.
            if (Prefs.isRequestedIssueARAM(this)) {
                leaveForeground();
            } else {
                Prefs.setIsRequestedIssueARAM(this, true);
                // No client, so the default server address is used. The answer is ignored, and
                // only its arrival ends the foreground state.
                startAramIssue(null, telephony().getLine1Number(), progress -> { }, res -> leaveForeground());
            }
        }
        // If the process dies, the system does not recreate the service with a null intent.
        return START_NOT_STICKY;
    }

    void leaveForeground() {
        Prefs.setIsStartedForegroundService(this, false);
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    TelephonyManager telephony() {
        return getSystemService(TelephonyManager.class);
    }

    /**
     * Order matters: real carrier privileges win over a stored issue, and a stored issue wins over
     * one in flight. For example, after a successful issue but before a reboot,
     * hasCarrierPrivileges is false and the flag is true, so the result is REQUIRE_REBOOT.
     */
    int agentState() {
        if (telephony().hasCarrierPrivileges()) {
            return TsmClient.STATE_CODE_USABLE;
        }
        if (Prefs.isIssuedARAM(this)) {
            return TsmClient.STATE_CODE_REQUIRE_REBOOT;
        }
        return mIsIssuingARAM ? TsmClient.STATE_CODE_WAITING : TsmClient.STATE_CODE_UNUSABLE;
    }

    /**
     * Asks the TSM server to issue ARAM for the phone number, on a worker thread; end gets the answer
     * with its "state_code": the one the answer names, else 2003 for "0000", 2004 for another code,
     * and 2001 when the server can't be reached.
     */
    void startAramIssue(Client client, String ctn, Callback<String> progress, Callback<TsmResponse> end) {
        // Set before the thread starts, so an agentState call right after this already sees
        // WAITING.
        mIsIssuingARAM = true;
        new Thread(() -> {
            TsmResponse res;
            try {
                TsmRequest req = new TsmRequest("issueAram");
                req.put("ctn", ctn);
                progress.call("50%");
                res = post(serverAddr(client), req, null);
                // Only "0000" counts as issued, and it is stored with the current time; from then
                // on agentState reports REQUIRE_REBOOT until privileges appear.
                boolean issued = "0000".equals(res.optString("result_code"));
                if (issued) {
                    Prefs.setIsIssuedARAM(this, true);
                    Prefs.setARAMIssuedTime(this, System.currentTimeMillis());
                }
                // A state_code sent by the server is kept. For example, an answer of 0000 with
                // state_code 2007 still stores the issue but reports 2007.
                if (!res.has("state_code")) {
                    res.put("state_code", issued ? TsmClient.STATE_CODE_REQUIRE_REBOOT
                            : TsmClient.STATE_CODE_UNUSABLE_FROM_SERVER);
                }
                progress.call("100%");
            } catch (Exception e) {
                Util.loge(TAG, "ARAM issue", e);
                res = errorResponse("EXCP", "TSM server unreachable: " + e.getMessage());
            }
            // Cleared before end runs, so a callback that checks agentState sees the stored flag
            // rather than WAITING.
            mIsIssuingARAM = false;
            try {
                end.call(res);
            } catch (RemoteException e) {
                Util.loge(TAG, "ARAM issue end", e);
            }
        }).start();
    }

    /** The client's TSM server: the address it set, else the one for its server type. */
    String serverAddr(Client client) {
        // For example, with no address set and serverType 1, the second entry of tsm_server_addrs
        // is used. A null client, as from boot, uses entry 0.
        if (client != null && client.serverAddr != null) {
            return client.serverAddr;
        }
        return getResources().getStringArray(R.array.tsm_server_addrs)[client == null ? 0 : client.serverType];
    }

    /**
     * task receives the connection only for requests a client can cancel; the ARAM issue passes
     * null.
     */
    static TsmResponse post(String addr, JSONObject req, RequestTask task) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(addr).openConnection();
        if (task != null) {
            task.conn = conn;
        }
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // 10 s to connect and 30 s per read. Either timeout surfaces as an IOException, which
        // callers turn into an EXCP answer.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx status makes getInputStream throw, so server errors become EXCP too. The "\\A"
        // delimiter reads the whole body as one token, and an empty body throws from next.
        try (InputStream in = conn.getInputStream()) {
            return new TsmResponse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } finally {
            // Also runs on failure, even though cancel may already have disconnected from another
            // thread.
            conn.disconnect();
        }
    }

    /** An answer of the proxy's own, in the TSM server's form. */
    static TsmResponse errorResponse(String resultCode, String resultMsg) {
        try {
            // put cannot fail for these string keys and values, so a JSONException is rethrown
            // unchecked.
            TsmResponse res = new TsmResponse("{}");
            res.put("result_code", resultCode);
            res.put("result_msg", resultMsg);
            return res;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    interface CommonApiAnswer {
        void send(ITsmClientServiceListener listener) throws RemoteException;
    }

    /** Answers a common API request only where its auth key decrypts to the caller's package name. */
    void answerCommonApi(int regId, String authKey, String reqType, CommonApiAnswer answer) throws RemoteException {
        ITsmClientServiceListener listener = mClients.get(regId).listener;
        // The calling uid is only available during the binder call, so this must run before any
        // hand-off to another thread.
        String callerPkgName = getPackageManager().getNameForUid(Binder.getCallingUid());
        // A key that does not match the caller's package name is answered with error 1001 through
        // the listener rather than thrown back to the caller.
        if (!Crypto.getCommonApiAuthKeyDecrypt(COMMON_API_KEY, authKey).equals(callerPkgName)) {
            listener.onError("1001", "invalid auth key", reqType);
            return;
        }
        try {
            answer.send(listener);
        } catch (SecurityException e) {
            listener.onError("1002", e.getMessage(), reqType);
        }
    }
}
