/*
 * Stand-in for the in-app billing helper IabHelper (com.telredex.phonedrive.utils), whose billing
 * service (Google Play) is not available here. A plain stand-in for the billing service that
 * answers "unpaid": setup succeeds, the inventory holds no purchase, and a purchase flow ends in a
 * failed result with a null purchase, because nothing can be paid for here. Every listener call is
 * posted to the main thread, whichever thread made the request.
 *
 * The only way to own an item is a test's own call to recordPurchaseForTest (nothing in the app
 * calls it). Once a test records a purchase, the inventory reports it and a purchase flow for that
 * item returns it successfully; the app's own checks (such as the developer payload check in
 * SettingsActivity) still apply to it. The public key is kept but never used: the stand-in service
 * sends no signed data to check.
 */
package com.telredex.phonedrive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private static final String TAG = "IabHelper";

    // Purchases recorded by tests, for one application only: a later test's application (a new
    // object) starts with none.
    private static final Object sPurchasesLock = new Object();
    private static Context sPurchasesApplication;
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    private final Context mApplicationContext;
    private final String mPublicKey;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private boolean mSetupDone;
    private boolean mDisposed;
    private String mAsyncOperation;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation is asked for while another one has not answered yet. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * TEST HOOK, for tests only: records that the user of the given context's application owns
     * this purchase (its sku and developer payload as the test gives them). From then on every
     * helper of that application reports it in its inventory, and a purchase flow for its sku
     * answers with it successfully. Purchases recorded for another application are dropped.
     */
    public static void recordPurchaseForTest(Context context, Purchase purchase) {
        if (context == null || purchase == null) {
            throw new IllegalArgumentException("context and purchase must not be null");
        }
        synchronized (sPurchasesLock) {
            Context application = context.getApplicationContext();
            if (application != sPurchasesApplication) {
                sPurchases.clear();
                sPurchasesApplication = application;
            }
            sPurchases.put(purchase.getSku(), purchase);
        }
    }

    /** TEST HOOK, for tests only: forgets every purchase a test recorded. */
    public static void clearPurchasesForTest() {
        synchronized (sPurchasesLock) {
            sPurchases.clear();
            sPurchasesApplication = null;
        }
    }

    private static List<Purchase> recordedPurchases(Context applicationContext) {
        synchronized (sPurchasesLock) {
            if (applicationContext != sPurchasesApplication) {
                return new ArrayList<>();
            }
            return new ArrayList<>(sPurchases.values());
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        mApplicationContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /** Connects to the (stand-in) billing service; it is always there, so setup succeeds. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        synchronized (this) {
            checkNotDisposed();
            if (mSetupDone) {
                throw new IllegalStateException("IAB helper is already set up.");
            }
            mSetupDone = true;
        }
        Log.d(TAG, "Billing setup with the stand-in service (key " + (mPublicKey == null ? "none" : "given") + ")");
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Setup successful (stand-in billing service)."));
                }
            }
        }, null);
    }

    /** Answers with the purchases owned: none, unless a test recorded some. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
                                    List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        startAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        for (Purchase purchase : recordedPurchases(mApplicationContext)) {
            inventory.addPurchase(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Inventory refresh successful."), inventory);
                }
            }
        }, "refresh inventory");
    }

    /**
     * Nothing can be paid for here, so the flow ends in a failed result with a null purchase,
     * unless a test recorded a purchase of this sku, which is then returned successfully. No
     * activity is started, so handleActivityResult never has anything to handle.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        Purchase owned = null;
        for (Purchase purchase : recordedPurchases(mApplicationContext)) {
            if (purchase.getSku().equals(sku)) {
                owned = purchase;
            }
        }
        final Purchase result = owned;
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (result != null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK,
                            "Success"), result);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                            "Purchase not made: the stand-in billing service takes no payment."), null);
                }
            }
        }, "launchPurchaseFlow");
    }

    /** The stand-in never starts a purchase activity, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the helper; answers still waiting are then dropped. */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            mDisposed = true;
            mSetupDone = false;
            mAsyncOperation = null;
        }
    }

    private synchronized void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    /** Delivers an answer on the main thread, ending the async operation first, if there is one. */
    private void post(final Runnable answer, final String operation) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (IabHelper.this) {
                    if (mDisposed) {
                        return;
                    }
                    if (operation != null) {
                        mAsyncOperation = null;
                    }
                }
                answer.run();
            }
        });
    }
}
