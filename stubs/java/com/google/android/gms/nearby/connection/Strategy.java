/*
 * Stand-in for com.google.android.gms.nearby.connection.Strategy of Google Nearby Connections,
 * which is not served here. Part of a plain stand-in for the Nearby radio (see Nearby.java).
 */
package com.google.android.gms.nearby.connection;

public final class Strategy {

    /** One hub, many spokes: the topology the app asks for. */
    public static final Strategy P2P_STAR = new Strategy("P2P_STAR");

    private final String mName;

    private Strategy(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
