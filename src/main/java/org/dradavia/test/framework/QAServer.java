package org.dradavia.test.framework;

import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFAddress;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFServer;

/**
 * A named DOF server that a test creates, secure, unsecure or multicast, and starts.
 */
public class QAServer {

    private final String name;
    private DOFServer server;

    public QAServer(String name) {
        this.name = name;
    }

    public void createAsUnsecure(DOF dof, DOFAddress address, DOFServer.Type type) {
        server = dof.createServer(address, type);
    }

    /**
     * Creates a secure server.
     * @throws DOFException when it cannot be created, e.g. without credentials
     */
    public void createAsSecure(DOF dof, DOFAddress address, DOFServer.Type type, DOFCredentials credentials) throws DOFException {
        server = dof.createSecureServer(address, type, credentials);
    }

    /**
     * Creates a multicast server for the group address.
     * @param unicastServer the datagram server that goes with it
     */
    public void createAsUnsecureMulticast(DOF dof, DOFAddress groupAddress, DOFServer unicastServer) {
        server = dof.createMulticastServer(groupAddress, unicastServer);
    }

    public void addStateListener(DOFServer.StateListener listener) {
        server.addStateListener(listener);
    }

    /**
     * Starts the server, waiting up to the timeout.
     * @throws DOFException when it cannot start
     */
    public void start(int timeout) throws DOFException {
        server.start(timeout);
    }

    public DOFServer getServer() {
        return server;
    }

    public void destroy() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
