/*
 * Stand-in for com.google.android.gms.nearby.connection.ConnectionsClient of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): only the calls the app makes. The stand-in client answers each with a completed
 * Task and never calls a callback.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.tasks.Task;

public interface ConnectionsClient {

    Task<Void> startAdvertising(String name, String serviceId,
            ConnectionLifecycleCallback connectionLifecycleCallback, AdvertisingOptions options);

    void stopAdvertising();

    Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback endpointDiscoveryCallback,
            DiscoveryOptions options);

    void stopDiscovery();

    Task<Void> requestConnection(String name, String endpointId,
            ConnectionLifecycleCallback connectionLifecycleCallback);

    Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback);

    Task<Void> rejectConnection(String endpointId);

    Task<Void> sendPayload(String endpointId, Payload payload);

    Task<Void> cancelPayload(long payloadId);

    void disconnectFromEndpoint(String endpointId);

    void stopAllEndpoints();
}
