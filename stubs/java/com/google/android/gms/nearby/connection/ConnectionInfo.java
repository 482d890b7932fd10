/*
 * Stand-in for com.google.android.gms.nearby.connection.ConnectionInfo of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): the other side's details when a connection is initiated; the stand-in never makes
 * one.
 */
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {

    private final String mEndpointName;

    public ConnectionInfo(String endpointName) {
        mEndpointName = endpointName;
    }

    public String getEndpointName() {
        return mEndpointName;
    }
}
