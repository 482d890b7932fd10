/*
 * Stand-in for com.google.android.gms.nearby.Nearby of Google Nearby Connections, which is not
 * served here. A plain stand-in for the Nearby radio: the client it hands out answers every call
 * with a completed Task from the real play-services-tasks library, and since there is no radio,
 * no endpoint is ever found, no connection is ever initiated and no payload ever arrives.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Nearby {

    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        return new RadiolessConnectionsClient();
    }

    /**
     * A client with no radio behind it: starting to advertise or discover succeeds but nobody
     * ever hears it, so none of the callbacks it is given is ever called.
     */
    private static final class RadiolessConnectionsClient implements ConnectionsClient {

        private static Task<Void> done() {
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> startAdvertising(String name, String serviceId,
                ConnectionLifecycleCallback connectionLifecycleCallback, AdvertisingOptions options) {
            return done();
        }

        @Override
        public void stopAdvertising() {
        }

        @Override
        public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback endpointDiscoveryCallback,
                DiscoveryOptions options) {
            return done();
        }

        @Override
        public void stopDiscovery() {
        }

        /**
         * This call and the ones below that take an endpoint id succeed even for an endpoint never
         * found or connected; the real client fails such a call with an unknown-endpoint status.
         */
        @Override
        public Task<Void> requestConnection(String name, String endpointId,
                ConnectionLifecycleCallback connectionLifecycleCallback) {
            return done();
        }

        @Override
        public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
            return done();
        }

        @Override
        public Task<Void> rejectConnection(String endpointId) {
            return done();
        }

        @Override
        public Task<Void> sendPayload(String endpointId, Payload payload) {
            return done();
        }

        @Override
        public Task<Void> cancelPayload(long payloadId) {
            return done();
        }

        @Override
        public void disconnectFromEndpoint(String endpointId) {
        }

        @Override
        public void stopAllEndpoints() {
        }
    }
}
