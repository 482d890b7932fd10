/*
 * Stand-in for com.google.android.gms.nearby.connection.ConnectionsStatusCodes of Google Nearby
 * Connections, which is not served here. Part of a plain stand-in for the Nearby radio (see
 * Nearby.java): the status codes the app compares against.
 */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes extends CommonStatusCodes {

    public static final int STATUS_OK = CommonStatusCodes.SUCCESS;
    public static final int STATUS_CONNECTION_REJECTED = 8004;

    private ConnectionsStatusCodes() {
    }
}
