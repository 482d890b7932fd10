/*
 * Stand-in for the in-app billing helper's IabResult (com.telredex.phonedrive.utils), whose
 * billing service is not available here. Part of a plain stand-in for the billing service that
 * answers "unpaid" (see IabHelper.java): the outcome of one billing operation.
 */
package com.telredex.phonedrive.utils;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
