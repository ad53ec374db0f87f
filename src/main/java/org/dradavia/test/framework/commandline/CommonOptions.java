package org.dradavia.test.framework.commandline;

import com.beust.jcommander.Parameter;

/**
 * The command line options that every DOF test has: where it connects, how and which object it uses.
 */
public class CommonOptions {

    public enum ConnectionType { DATAGRAM_STATELESS, DATAGRAM, STREAM }

    @Parameter(names = "--address", description = "The address to connect to.")
    public String address = "localhost";

    @Parameter(names = "--port", description = "The port to connect to.")
    public int port = 3567;

    @Parameter(names = "--conntype", description = "The connection type.")
    public ConnectionType connType = ConnectionType.STREAM;

    @Parameter(names = "--oid", description = "The object ID of the test object.")
    public String oid = "[3:qa@testing.dradavia.org]";

    @Override
    public String toString() {
        return "address: " + address + "\nport: " + port + "\nconntype: " + connType + "\noid: " + oid;
    }
}
