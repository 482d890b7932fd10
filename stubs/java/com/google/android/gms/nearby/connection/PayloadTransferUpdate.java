/*
 * Stand-in for com.google.android.gms.nearby.connection.PayloadTransferUpdate of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): progress of one payload; the stand-in never reports one.
 */
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {

    /** The states a transfer reports. */
    public static final class Status {
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        public static final int IN_PROGRESS = 3;
        public static final int CANCELED = 4;

        private Status() {
        }
    }

    private final long mPayloadId;
    private final int mStatus;
    private final long mTotalBytes;
    private final long mBytesTransferred;

    public PayloadTransferUpdate(long payloadId, int status, long totalBytes, long bytesTransferred) {
        mPayloadId = payloadId;
        mStatus = status;
        mTotalBytes = totalBytes;
        mBytesTransferred = bytesTransferred;
    }

    public long getPayloadId() {
        return mPayloadId;
    }

    public int getStatus() {
        return mStatus;
    }

    /** The payload's size in bytes, or -1 when it is not known. */
    public long getTotalBytes() {
        return mTotalBytes;
    }

    public long getBytesTransferred() {
        return mBytesTransferred;
    }
}
