/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads, which is not served here.
 * A plain stand-in for the ad service: an empty view usable from XML layouts; every loadAd is
 * answered on the main thread with onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), because there
 * is no ad service to fill the banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * No ad is ever shown, so the banner asks for no room of its own, as the real AdView does
     * while it has no ad and no size; a size fixed by the layout is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Asks the ad service for a banner. The answer, always "no fill", is posted to the main
     * thread and goes to the listener set at the time it is delivered.
     */
    public void loadAd(AdRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = mAdListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
