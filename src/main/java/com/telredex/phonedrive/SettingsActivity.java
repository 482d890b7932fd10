/*
 * Settings screen with a RecyclerView of options backed by SettingsParameter, a banner ad unless
 * ads are removed, and in-app billing for the remove-ads product. onCreate picks the theme from
 * stored settings, then starts billing setup on a new thread. On success, loadProducts queries
 * past purchases, writes the remove-ads flag and refreshes the list. onRemoveAds starts a purchase
 * whose result returns through onActivityResult to the helper and then to the purchase listener.
 * Leaving by Back or Up returns RESULT_OK to the caller.
 */
package com.telredex.phonedrive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telredex.phonedrive.utils.IabHelper;
import com.telredex.phonedrive.utils.IabResult;
import com.telredex.phonedrive.utils.Inventory;
import com.telredex.phonedrive.utils.LocaleHelper;
import com.telredex.phonedrive.utils.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class SettingsActivity extends AppCompatActivity {

    public static final String RECREATE_RESULT = "com.telredex.phonedrive.extra.RECREATE";
    static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    static final String REMOVE_ADS_SKU = "com.telredex.phonedrive.removeads";
    private IabHelper mHelper;
    /**
     * Written by the setup callback and read by onRemoveAds; it stays false until setup reports
     * success, so purchases are refused before then.
     */
    private boolean mBillingAvailable;
    private SettingsViewAdapter settingsAdapter;
    /**
     * Shared with the adapter, so flags written here show up in the list once the adapter is
     * notified.
     */
    private SettingsParameter mSettingsParameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSettingsParameter = new SettingsParameter(this);
        if (mSettingsParameter.getLightMode()) {
            // setTheme must run before super.onCreate and setContentView so the views are built
            // with the light theme.
            setTheme(R.style.AppThemeIntentLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings);
        RecyclerView mRecyclerView = findViewById(R.id.settings_recycle_view);
        settingsAdapter = new SettingsViewAdapter(this, mSettingsParameter);
        mRecyclerView.setAdapter(settingsAdapter);
        mRecyclerView.setSelected(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        AdView mAdView = findViewById(R.id.adView);
        // The ad choice is made once here; later changes to the remove-ads flag refresh only the
        // list, not this view.
        if (!mSettingsParameter.getRemoveAds()) {
            mAdView.loadAd(new AdRequest.Builder().build());
        } else {
            mAdView.setVisibility(View.GONE);
        }

        // billing system initialzation
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // startSetup is called from a new thread; the listener below decides whether billing can
        // be used.
        new Thread(new Runnable() {
            public void run() {

                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            mBillingAvailable = false;
                            Log.wtf("MyTag", "Problem setting up In-app Billing: " + result);
                        } else {
                            mBillingAvailable = true;
                            // Inventory is queried only after setup has succeeded.
                            loadProducts();
                        }
                    }
                });
            }
        }).start();

        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        // Each keyboard show or hide is passed to the adapter as a boolean.
                        settingsAdapter.keyboardChange(isOpen);
                    }
                });
    }

    private void setIntentReply() {
        Intent replyIntent = new Intent();
        setResult(RESULT_OK, replyIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is passed through LocaleHelper before the activity uses it, so
        // resources load from the context it returns.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    // Allow Up button
    @Override
    public boolean onSupportNavigateUp() {
        setIntentReply();
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed finishes the activity, or the caller
        // would not get RESULT_OK.
        setIntentReply();
        super.onBackPressed();
    }

    // billing system
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            try {
                // dispose can throw while an async operation is running or on an invalid argument.
                // Both are logged so destroy carries on, and the helper is dropped either way.
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e){
                e.printStackTrace();
            }

        }
        mHelper = null;


    }

    // billing system response
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing)
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    // billing system call
    public void onRemoveAds() {

        // Without a successful setup the purchase is refused with a toast.
        if (!mBillingAvailable) {
            Toast.makeText(this, R.string.bill_unavialble, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Request code 10001 tags the purchase. Its result reaches onActivityResult, which
            // hands it to mHelper, which then calls the listener below.
            mHelper.launchPurchaseFlow(this, REMOVE_ADS_SKU, 10001,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {


                            // the purchase failed, quit.
                            if (result.isFailure()) {
                                Toast.makeText(SettingsActivity.this, R.string.purchase_fail, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Purchases of any other SKU are ignored without a message.
                            if (purchase.getSku().equals(REMOVE_ADS_SKU)) {
                                // verify the developer payload of the purchase
                                if (!verifyDeveloperPayload(purchase)) {
                                    Log.wtf("MyTag", "REMOVE_ADS_SKU purchase verify fail");
                                    Toast.makeText(SettingsActivity.this, R.string.purchase_fail, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Setting the flag and notifying the adapter updates the list at
                                // once.
                                mSettingsParameter.setRemoveAds(true); // add entitlement
                                settingsAdapter.notifyDataSetChanged();
                                Toast.makeText(SettingsActivity.this, R.string.purchase_success, Toast.LENGTH_SHORT).show();

                            }
                        }
                    }, "YOUR_DEVELOPER_PAYLOAD");
        } catch (IabHelper.IabAsyncInProgressException e) {
            // Thrown when the helper already has an async operation running, such as the inventory
            // query; the user sees a failure toast.
            Toast.makeText(this, R.string.purchase_fail, Toast.LENGTH_SHORT).show();
            Log.wtf("MyTag", "onProductClick: " + e.getMessage());
        }
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    public static boolean verifyDeveloperPayload(Purchase p) {
        // True only when the payload exactly equals the string passed to launchPurchaseFlow in
        // onRemoveAds.
        String payload = p.getDeveloperPayload();
        if (payload.equals("YOUR_DEVELOPER_PAYLOAD")) {
            return true;
        }
        return false;
    }

    // billing system query for entitlement
    private void loadProducts() {
        //  Query inventory to get products
        try {
            // The result decides the stored flag. On failure it is left as is, no purchase or a
            // failed payload check clears it, and a verified purchase sets it.
            mHelper.queryInventoryAsync(true, null, null,
                    new IabHelper.QueryInventoryFinishedListener() {

                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            Log.wtf("MyTag", "Query inventory For Purchase finished.");
                            if (result.isFailure()) {
                                Log.wtf("MyTag", "PURCHSE RESULT ERROR- NO PURCHASE AVAILABLE");
                                return;
                            }
                            // update the UI
                            Purchase purchase = inventory.getPurchase(REMOVE_ADS_SKU);
                            if (purchase == null) {
                                // Clearing the flag here drops a stored entitlement whenever the
                                // store reports no such purchase.
                                mSettingsParameter.setRemoveAds(false);
                                settingsAdapter.notifyDataSetChanged();
                                Log.wtf("MyTag", "REMOVE_ADS_SKU NOT PURCHSED");
                                return;
                            }

                            Log.wtf("MyTag", "REMOVE_ADS_SKU detail = " + purchase.toString());

                            // if both conditions are satisfied then store the entitlement
                            if (inventory.hasPurchase(REMOVE_ADS_SKU) && verifyDeveloperPayload(purchase)) {
                                mSettingsParameter.setRemoveAds(true);
                                settingsAdapter.notifyDataSetChanged();
                                Log.wtf("MyTag", "REMOVE_ADS_SKU PURCHSED");
                            } else {
                                mSettingsParameter.setRemoveAds(false);
                                settingsAdapter.notifyDataSetChanged();
                                Log.wtf("MyTag", "REMOVE_ADS_SKU NOT PURCHSED");

                            }
                        }
                    });
        } catch (IabHelper.IabAsyncInProgressException e) {
            // If another async operation is in progress the query is skipped and the flag keeps
            // its stored value.
            e.printStackTrace();
        }

    }
}
