/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

/** A request from a peer; each respond writes the one answer line to that peer. */
public abstract class DOFRequest {
    private final DOF.Peer peer;
    private final Runnable onAccept;

    DOFRequest(DOF.Peer peer, Runnable onAccept) {
        this.peer = peer;
        this.onAccept = onAccept;
    }

    void reply(String line) {
        DOF.send(peer, line);
    }

    public void respond() {
        if (onAccept != null) {
            onAccept.run();
        }
        reply("ok");
    }

    public void respond(DOFException e) {
        reply("fail " + e.getClass().getSimpleName() + e.detail());
    }

    public static class Get extends DOFRequest {
        Get(DOF.Peer peer) {
            super(peer, null);
        }

        public void respond(DOFValue value) {
            reply("ok " + value);
        }
    }

    public static class Set extends DOFRequest {
        Set(DOF.Peer peer) {
            super(peer, null);
        }
    }

    public static class Invoke extends DOFRequest {
        Invoke(DOF.Peer peer) {
            super(peer, null);
        }

        public void respond(DOFValue[] results) {
            StringBuilder line = new StringBuilder("ok");
            for (DOFValue value : results) {
                line.append(' ').append(value);
            }
            reply(line.toString());
        }
    }

    /** Once accepted, the peer gets the property's changes. */
    public static class Subscribe extends DOFRequest {
        Subscribe(DOF.Peer peer, Runnable onAccept) {
            super(peer, onAccept);
        }
    }

    /** Once accepted, the peer gets the event's signals. */
    public static class Register extends DOFRequest {
        Register(DOF.Peer peer, Runnable onAccept) {
            super(peer, onAccept);
        }
    }

    public static class Session extends DOFRequest {
        Session(DOF.Peer peer) {
            super(peer, null);
        }
    }
}
