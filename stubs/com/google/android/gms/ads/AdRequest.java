package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (no ad network here): a request carries nothing.
 */
public class AdRequest {

    /** The error listeners get: the ad network had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
