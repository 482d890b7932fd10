/*
 * Stand-in for com.google.android.gms.nearby.connection.ConnectionResolution of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): the outcome of a connection, carrying the real play-services Status; the stand-in
 * never makes one.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {

    private final Status mStatus;

    public ConnectionResolution(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
