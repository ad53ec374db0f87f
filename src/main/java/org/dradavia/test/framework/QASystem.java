package org.dradavia.test.framework;

import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFSystem;

/**
 * A named DOF system that a test creates on its DOF, secure or not, and destroys.
 */
public class QASystem {

    private final String name;
    private DOFSystem system;

    public QASystem(String name) {
        this.name = name;
    }

    /**
     * Creates the system without security.
     * @param dof the DOF to create the system on
     */
    public void createAsUnsecure(DOF dof) {
        system = dof.createSystem();
    }

    /**
     * Creates a secure system.
     * @param dof the DOF to create the system on
     * @param credentials the credentials of the system
     * @param timeout the time to wait for the system in milliseconds
     * @throws DOFException when the system cannot be created, e.g. without credentials
     */
    public void createAsSecure(DOF dof, DOFCredentials credentials, int timeout) throws DOFException {
        system = dof.createSecureSystem(credentials, timeout);
    }

    public DOFSystem getSystem() {
        return system;
    }

    public void destroy() {
        if (system != null) {
            system.destroy();
            system = null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
