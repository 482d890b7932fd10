/*
 * Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads, which is not served
 * here. A plain stand-in for the ad service: the callbacks the app overrides, all empty.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }
}
