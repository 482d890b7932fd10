/*
 * Stand-in for com.google.android.gms.nearby.connection.AdvertisingOptions of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java).
 */
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {

    private final Strategy mStrategy;

    private AdvertisingOptions(Strategy strategy) {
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

        public AdvertisingOptions build() {
            if (mStrategy == null) {
                throw new IllegalStateException("a strategy must be set");
            }
            return new AdvertisingOptions(mStrategy);
        }
    }
}
