package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics crash reporting, which no registry here serves: there is no report
 * service, so a logged exception goes to the device log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Only writes to the device log here; real Crashlytics records a non-fatal report to send.
        Log.e("Crashlytics", "Logged exception", throwable);
    }
}
