/*
 * Stand-in for the in-app billing helper's Purchase (com.telredex.phonedrive.utils), whose billing
 * service is not available here. Part of a plain stand-in for the billing service that answers
 * "unpaid" (see IabHelper.java): one bought item. The stand-in service never makes one itself;
 * only a test does, and records it with IabHelper.recordPurchaseForTest.
 */
package com.telredex.phonedrive.utils;

public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    public Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    @Override
    public String toString() {
        return "Purchase(sku:" + mSku + ", developerPayload:" + mDeveloperPayload + ")";
    }
}
