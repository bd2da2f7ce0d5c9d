// Stand-in for Google Analytics' GoogleAnalytics: makes trackers whose hits go to the log at once
// (nothing is queued, and no screen views are reported).
package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Hits are written out as they are sent, so there is no dispatch period. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** No screen views are reported. */
    public void enableAutoActivityReports(Application application) {
    }

    /** The configuration resource holds only switches the stand-in has no use for. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
