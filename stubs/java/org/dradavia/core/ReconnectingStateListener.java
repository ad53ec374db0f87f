/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core;

import org.dradavia.core.oal.DOFConnection;
import org.dradavia.core.oal.DOFException;

/** Connects a connection that is not connected, and again after each loss, until it is destroyed. */
public class ReconnectingStateListener implements DOFConnection.StateListener {

    @Override
    public void stateChanged(DOFConnection connection, DOFConnection.State state) {
        if (state == DOFConnection.State.CONNECTED) {
            return;
        }
        Thread thread = new Thread(() -> {
            while (!connection.isDestroyed()) {
                try {
                    Thread.sleep(1000);
                    connection.connect(5000);
                    return;
                } catch (DOFException | InterruptedException e) {
                    // not there yet: try again
                }
            }
        }, "reconnect");
        thread.setDaemon(true);
        thread.start();
    }
}
