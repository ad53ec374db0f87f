package org.dradavia.test.framework;

import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFAddress;
import org.dradavia.core.oal.DOFConnection;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFGroupAddress;

/**
 * A named DOF connection that a test creates, secure or not, to an address or a group, and
 * connects with or without state listeners.
 */
public class QAConnection {

    private final String name;
    private DOFConnection connection;

    public QAConnection(String name) {
        this.name = name;
    }

    /**
     * Creates a connection without security.
     * @param isASConnection <code>true</code> for a connection to an Authentication Service
     */
    public void createAsUnsecure(DOF dof, DOFAddress address, DOFConnection.Type type, boolean isASConnection) {
        connection = dof.createConnection(address, type);
    }

    /**
     * Creates a secure connection.
     * @param isASConnection <code>true</code> for a connection to an Authentication Service
     * @throws DOFException when it cannot be created, e.g. without credentials
     */
    public void createAsSecure(DOF dof, DOFAddress address, DOFConnection.Type type, DOFCredentials credentials, boolean isASConnection) throws DOFException {
        connection = dof.createSecureConnection(address, type, credentials);
    }

    /**
     * Creates an unsecure connection to an Authentication Service.
     */
    public void createAsUnsecureASConnection(DOF dof, DOFAddress address, DOFConnection.Type type, DOFCredentials credentials) {
        createAsUnsecure(dof, address, type, true);
    }

    /**
     * Creates a secure group connection.
     * @throws DOFException when it cannot be created, e.g. without credentials
     */
    public void createAsGroup(DOF dof, DOFGroupAddress group, DOFCredentials credentials) throws DOFException {
        connection = dof.createGroupConnection(group, credentials);
    }

    public void addStateListener(DOFConnection.StateListener listener) {
        connection.addStateListener(listener);
    }

    /**
     * Connects, waiting up to the timeout.
     * @throws DOFException when it cannot connect
     */
    public void connect(int timeout) throws DOFException {
        connection.connect(timeout);
    }

    public void destroy() {
        if (connection != null) {
            connection.destroy();
            connection = null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
