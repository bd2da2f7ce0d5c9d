// Stand-in for Google Analytics' Tracker: writes each hit, with the app's name and version, to
// the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public final class Tracker {
    private String appName;
    private String appVersion;

    Tracker() {
    }

    /** Crashes are not reported by the stand-in (ACRA does that). */
    public void enableExceptionReporting(boolean enable) {
    }

    /** No screen views are reported. */
    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void send(Map<String, String> hit) {
        Log.d("Tracker", appName + " " + appVersion + ": " + hit);
    }
}
