/*
 * Reacts to two broadcasts, running its boot checks in a fixed order where any match returns
 * early. After boot it clears the ARAM-requested flag and starts TsmClientService as a foreground
 * service with cmd "startService" if no check matched. When a SIM state change reports ABSENT it
 * resets the issued-ARAM state in Prefs.
 */
package com.priralio.tsmproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.priralio.se.SmartMXUICC;

public class AgentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Util.logd("TsmClient", "onReceive, action: " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Prefs.setIsRequestedIssueARAM(context, false);

            // Below API 29 only the flag reset above takes effect.
            if (Build.VERSION.SDK_INT < 29) {
                return;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.hasCarrierPrivileges()) {
                return;
            }

            // ARAM이 발급되었음.
            if (Prefs.isIssuedARAM(context)) {
                return;
            }

            // A non-null SmartMXUICC ends the method, but only when the permission is granted;
            // otherwise the checks go on.
            if (context.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE")
                    == PackageManager.PERMISSION_GRANTED) {
                SmartMXUICC se = SmartMXUICC.createSmartMXUICC();
                if (null != se) {
                    return;
                }
            }

            String simOperator = tm.getSimOperator();

            if (!simOperator.equals("45006")) {
                return;
            }

            // Stops a second start while Prefs records the service as already started.
            if (Prefs.isStartedForegroundService(context)) {
                return;
            }
            Intent startIntent = new Intent(context, TsmClientService.class);
            startIntent.putExtra("cmd", "startService");
            context.startForegroundService(startIntent);
        } else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
            Bundle extra = intent.getExtras();
            String ss = extra.getString("ss");

            Util.logd("AgentBroadcastReceiver", "onReceive, ss: " + ss);

            // Clearing both values means a later boot no longer returns at the isIssuedARAM check.
            if (ss.equals("ABSENT")) {
                Prefs.setIsIssuedARAM(context, false);
                Prefs.setARAMIssuedTime(context, 0);
            }
        }
    }
}
