/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A STREAM server listens on TCP and serves each peer; a DATAGRAM server answers each datagram. A
 * multicast server listens on the group's port on this machine's loopback and joins no group.
 */
public class DOFServer {
    public enum Type { DATAGRAM, STREAM }

    public enum State { STOPPED, STARTED }

    public interface StateListener {
        void stateChanged(DOFServer server, State state);
    }

    private final DOF node;
    private final DOFAddress address;
    private final Type type;
    private final boolean multicast;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.STOPPED;
    private volatile boolean destroyed = false;
    private Closeable socket;
    private Thread serving;

    DOFServer(DOF node, DOFAddress address, Type type, boolean multicast) {
        this.node = node;
        this.address = address;
        this.type = type;
        this.multicast = multicast;
    }

    /** The listener is told the current state at once and each change after. */
    public void addStateListener(StateListener listener) {
        listeners.add(listener);
        listener.stateChanged(this, state);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public synchronized void start(int timeout) throws DOFException {
        if (destroyed) {
            throw new DOFException("The server is destroyed.");
        }
        if (state == State.STARTED) {
            return;
        }
        try {
            InetSocketAddress at = multicast ? new InetSocketAddress(InetAddress.getLoopbackAddress(), address.port) : address.socketAddress();
            if (type == Type.STREAM) {
                ServerSocket tcp = new ServerSocket();
                tcp.setReuseAddress(true);
                tcp.bind(at);
                socket = tcp;
                serving = DOF.spawn("server " + address, () -> {
                    try {
                        while (true) {
                            Socket peer = tcp.accept();
                            DOF.spawn("peer " + peer.getRemoteSocketAddress(), () -> node.serveStream(peer));
                        }
                    } catch (IOException e) {
                        stopped(tcp);
                    }
                });
            } else {
                DatagramSocket udp = new DatagramSocket(at);
                socket = udp;
                serving = DOF.spawn("server " + address, () -> {
                    node.serveDatagrams(udp);
                    stopped(udp);
                });
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new DOFException("Cannot start the server on " + address + ": " + e.getMessage());
        }
        node.log(DOF.Log.Level.INFO, type + (multicast ? " multicast" : "") + " server started on " + address, null);
        setState(State.STARTED);
    }

    private synchronized void stopped(Closeable closed) {
        if (socket == closed) {
            socket = null;
            node.log(DOF.Log.Level.INFO, type + " server stopped on " + address, null);
            setState(State.STOPPED);
        }
    }

    private void setState(State state) {
        this.state = state;
        for (StateListener listener : listeners) {
            listener.stateChanged(this, state);
        }
    }

    /** Closes the socket and waits for its serving thread, which lets go of the port as it ends. */
    public void destroy() {
        destroyed = true;
        Thread thread = serving;
        try {
            if (socket != null) {
                socket.close();
            }
            if (thread != null) {
                thread.join(5000);
            }
        } catch (IOException | InterruptedException e) {
            // already closed, or no longer waited for
        }
    }
}
