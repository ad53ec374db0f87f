/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.transport.inet;

import org.dradavia.core.oal.DOFAddress;

public class InetTransport {
    public static DOFAddress createAddress(String host, int port) {
        return new DOFAddress(host, port);
    }
}
