/*
 * Stand-in for com.google.android.gms.nearby.connection.ConnectionLifecycleCallback of Google
 * Nearby Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): what the app overrides; the stand-in never calls it.
 */
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {

    public abstract void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo);

    public abstract void onConnectionResult(String endpointId, ConnectionResolution result);

    public abstract void onDisconnected(String endpointId);
}
