/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A STREAM connection is a TCP socket, a DATAGRAM one a connected UDP socket. Once connected it
 * sends "node <name>" and serves the requests that arrive on it. One with no address (a group
 * connection) has no socket and stands connected once asked to connect.
 */
public class DOFConnection {
    public enum Type { DATAGRAM_STATELESS, DATAGRAM, STREAM }

    public enum State { DISCONNECTED, CONNECTED }

    public interface StateListener {
        void stateChanged(DOFConnection connection, State state);
    }

    private final DOF node;
    private final DOFAddress address;
    private final Type type;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISCONNECTED;
    private volatile boolean destroyed = false;
    private java.io.Closeable socket;

    DOFConnection(DOF node, DOFAddress address, Type type) {
        this.node = node;
        this.address = address;
        this.type = type;
    }

    /** The listener is told the current state at once and each change after. */
    public void addStateListener(StateListener listener) {
        if (listener != null) {
            listeners.add(listener);
            listener.stateChanged(this, state);
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public synchronized void connect(int timeout) throws DOFException {
        if (destroyed) {
            throw new DOFException("The connection is destroyed.");
        }
        if (state == State.CONNECTED) {
            return;
        }
        if (address != null) {
            try {
                if (type == Type.STREAM) {
                    Socket tcp = new Socket();
                    tcp.connect(address.socketAddress(), timeout);
                    socket = tcp;
                    tcp.getOutputStream().write(("node " + node.getName() + "\n").getBytes(StandardCharsets.UTF_8));
                    DOF.spawn("connection " + address, () -> {
                        node.serveStream(tcp);
                        lost(tcp);
                    });
                } else {
                    DatagramSocket udp = new DatagramSocket();
                    udp.connect(address.socketAddress());
                    socket = udp;
                    DOF.datagramPeer(udp, address.socketAddress()).send("node " + node.getName());
                    DOF.spawn("connection " + address, () -> {
                        node.serveDatagrams(udp);
                        lost(udp);
                    });
                }
            } catch (IOException | IllegalArgumentException e) {
                close();
                throw new DOFException("Cannot connect to " + address + ": " + e.getMessage());
            }
        }
        node.log(DOF.Log.Level.INFO, "connected to " + (address == null ? "group" : address), null);
        setState(State.CONNECTED);
    }

    private synchronized void lost(java.io.Closeable closed) {
        if (socket == closed) {
            close();
            node.log(DOF.Log.Level.INFO, "disconnected from " + address, null);
            setState(State.DISCONNECTED);
        }
    }

    private void setState(State state) {
        this.state = state;
        for (StateListener listener : listeners) {
            listener.stateChanged(this, state);
        }
    }

    private synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        socket = null;
    }

    public void destroy() {
        destroyed = true;
        close();
    }
}
