/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

import java.net.InetSocketAddress;

public class DOFAddress {
    final String host;
    final int port;

    public DOFAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    InetSocketAddress socketAddress() {
        return new InetSocketAddress(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
