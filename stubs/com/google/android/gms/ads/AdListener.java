// Stand-in for Google Mobile Ads' AdListener: told when a full-screen ad has been closed.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
