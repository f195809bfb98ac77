package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (no ad network here): the events of an interstitial ad.
 */
public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
