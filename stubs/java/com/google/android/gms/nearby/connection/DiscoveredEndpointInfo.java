/*
 * Stand-in for com.google.android.gms.nearby.connection.DiscoveredEndpointInfo of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): an endpoint found by discovery; the stand-in never finds one.
 */
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {

    private final String mEndpointName;

    public DiscoveredEndpointInfo(String endpointName) {
        mEndpointName = endpointName;
    }

    public String getEndpointName() {
        return mEndpointName;
    }
}
