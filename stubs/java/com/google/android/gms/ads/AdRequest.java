/*
 * Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads, which is not served
 * here. A plain stand-in for the ad service: a request carries nothing, and the stand-in AdView
 * answers every request with "no fill".
 */
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code an ad view reports when the ad service has no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
