/*
 * Keeps the proxy's flags in one private shared-preferences file: whether ARAM was issued and
 * when, whether the boot-time issue was already requested, and whether the service is in the
 * foreground. Every getter defaults to false for a key never written. Every setter uses apply, so
 * the disk write happens asynchronously while later reads in the same process already see the new
 * value.
 */
package com.priralio.tsmproxy;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    static final String NAME = "tsmproxy";
    static final String IS_ISSUED_ARAM = "is_issued_aram";
    static final String ARAM_ISSUED_TIME = "aram_issued_time";
    static final String IS_REQUESTED_ISSUE_ARAM = "is_requested_issue_aram";
    static final String IS_STARTED_FOREGROUND_SERVICE = "is_started_foreground_service";

    /**
     * Each call looks the file up again, and MODE_PRIVATE keeps it to this app.
     */
    static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean isIssuedARAM(Context context) {
        return get(context).getBoolean(IS_ISSUED_ARAM, false);
    }

    public static void setIsIssuedARAM(Context context, boolean issued) {
        get(context).edit().putBoolean(IS_ISSUED_ARAM, issued).apply();
    }

    public static void setARAMIssuedTime(Context context, long time) {
        get(context).edit().putLong(ARAM_ISSUED_TIME, time).apply();
    }

    public static boolean isRequestedIssueARAM(Context context) {
        return get(context).getBoolean(IS_REQUESTED_ISSUE_ARAM, false);
    }

    public static void setIsRequestedIssueARAM(Context context, boolean requested) {
        get(context).edit().putBoolean(IS_REQUESTED_ISSUE_ARAM, requested).apply();
    }

    public static boolean isStartedForegroundService(Context context) {
        return get(context).getBoolean(IS_STARTED_FOREGROUND_SERVICE, false);
    }

    public static void setIsStartedForegroundService(Context context, boolean started) {
        get(context).edit().putBoolean(IS_STARTED_FOREGROUND_SERVICE, started).apply();
    }
}
