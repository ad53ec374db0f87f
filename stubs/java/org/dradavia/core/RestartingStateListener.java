/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core;

import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFServer;

/** Starts again a server that stopped without being destroyed. */
public class RestartingStateListener implements DOFServer.StateListener {

    @Override
    public void stateChanged(DOFServer server, DOFServer.State state) {
        if (state == DOFServer.State.STARTED) {
            return;
        }
        Thread thread = new Thread(() -> {
            while (!server.isDestroyed()) {
                try {
                    Thread.sleep(1000);
                    server.start(30000);
                    return;
                } catch (DOFException | InterruptedException e) {
                    // not yet: try again
                }
            }
        }, "restart");
        thread.setDaemon(true);
        thread.start();
    }
}
