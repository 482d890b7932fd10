/*
 * Stand-in for com.google.android.gms.nearby.connection.DiscoveryOptions of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java).
 */
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {

    private final Strategy mStrategy;

    private DiscoveryOptions(Strategy strategy) {
        mStrategy = strategy;
    }

    public static final class Builder {

        private Strategy mStrategy;

        public Builder() {
        }

        public Builder setStrategy(Strategy strategy) {
            mStrategy = strategy;
            return this;
        }

        public DiscoveryOptions build() {
            if (mStrategy == null) {
                throw new IllegalStateException("a strategy must be set");
            }
            return new DiscoveryOptions(mStrategy);
        }
    }
}
