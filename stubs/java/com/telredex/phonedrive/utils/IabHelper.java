/*
 * Stand-in for the in-app billing helper IabHelper (com.telredex.phonedrive.utils), whose billing
 * service (Google Play) is not available here. A plain stand-in for the billing service that
 * answers "unpaid": setup succeeds, the inventory holds no purchase, and a purchase flow ends in a
 * failed result with a null purchase, because nothing can be paid for here. Every listener call is
 * posted to the main thread, whichever thread made the request; after dispose() none is made.
 *
 * The only way to own an item is a test's own call to recordPurchaseForTest (nothing in the app
 * calls it). Once a test records a purchase, the inventory reports it and a purchase flow for that
 * item returns it successfully; the app's own checks (such as the developer payload check in
 * SettingsActivity) still apply to it. The public key is ignored: the stand-in service sends no
 * signed data to check.
 */
package com.telredex.phonedrive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    // Purchases recorded by tests, for one application only: a later test's application (a new
    // object) starts with none.
    private static Context sPurchasesApplication;
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    private final Context mApplicationContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Declared by the calls SettingsActivity guards; the stand-in never throws it. */
    public static class IabAsyncInProgressException extends Exception {
    }

    /**
     * TEST HOOK, for tests only: records that the user of the given context's application owns
     * this purchase. From then on every helper of that application reports it in its inventory,
     * and a purchase flow for its sku answers with it successfully.
     */
    public static void recordPurchaseForTest(Context context, Purchase purchase) {
        purchases(context.getApplicationContext()).put(purchase.getSku(), purchase);
    }

    /** The purchases recorded for this application; those of an earlier one are dropped. */
    private static Map<String, Purchase> purchases(Context application) {
        if (application != sPurchasesApplication) {
            sPurchases.clear();
            sPurchasesApplication = application;
        }
        return sPurchases;
    }

    public IabHelper(Context context, String base64PublicKey) {
        mApplicationContext = context.getApplicationContext();
    }

    /** Connects to the (stand-in) billing service; it is always there, so setup succeeds. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true));
            }
        });
    }

    /** Answers with the purchases owned: none, unless a test recorded some. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Neither this call nor launchPurchaseFlow checks that setup finished or that dispose()
        // was not called; the helper it imitates throws IllegalStateException in either case.
        final Inventory inventory = new Inventory(purchases(mApplicationContext));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true), inventory);
            }
        });
    }

    /**
     * Nothing can be paid for here, so the flow ends in a failed result with a null purchase,
     * unless a test recorded a purchase of this sku, which is then returned successfully. No
     * activity is started, so handleActivityResult never has anything to handle.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        final Purchase owned = purchases(mApplicationContext).get(sku);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(owned != null), owned);
            }
        });
    }

    /** The stand-in never starts a purchase activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the helper; answers still waiting are then dropped. */
    public void dispose() throws IabAsyncInProgressException {
        mDisposed = true;
    }

    /** Delivers an answer on the main thread unless the helper was disposed of by then. */
    private void post(final Runnable answer) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}
