/*
 * Stand-in for the in-app billing helper's IabResult (com.telredex.phonedrive.utils), whose
 * billing service is not available here. Part of a plain stand-in for the billing service that
 * answers "unpaid" (see IabHelper.java): the outcome of one billing operation.
 */
package com.telredex.phonedrive.utils;

public class IabResult {

    private final boolean mSuccess;

    IabResult(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isFailure() {
        return !mSuccess;
    }
}
