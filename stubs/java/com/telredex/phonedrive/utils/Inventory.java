/*
 * Stand-in for the in-app billing helper's Inventory (com.telredex.phonedrive.utils), whose
 * billing service is not available here. Part of a plain stand-in for the billing service that
 * answers "unpaid" (see IabHelper.java): the purchases the user owns, which is none unless a test
 * recorded one with IabHelper.recordPurchaseForTest.
 */
package com.telredex.phonedrive.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap;

    Inventory(Map<String, Purchase> purchases) {
        mPurchaseMap = new HashMap<>(purchases);
    }

    /** The purchase of the given item, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
