/*
 * Stand-in for the DOF core library's node, written from this project's callers (see
 * ../shared/DESIGN.md and the README). It keeps the table of provided objects and serves the plain
 * text protocol of this stand-in over the connections and servers made through it.
 */
package org.dradavia.core.oal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dradavia.core.oal.value.DOFInt32;

public class DOF {

    /** Where an answer or a notification goes: one TCP or UDP peer. */
    interface Peer {
        void send(String line) throws IOException;
    }

    public static class Config {
        public static class Builder {
            public Config build() {
                return new Config();
            }
        }
    }

    public static final class Log {
        public enum Level { ERROR, WARN, INFO, DEBUG, TRACE }

        public interface Listener {
            void logMessage(Date date, Level level, String message, Throwable e);
        }

        private static final Map<Listener, Level> listeners = new ConcurrentHashMap<>();

        public static void addListener(Level level, Listener listener) {
            listeners.put(listener, level);
        }

        static void log(Level level, String message, Throwable e) {
            listeners.forEach((listener, most) -> {
                if (level.compareTo(most) <= 0) {
                    listener.logMessage(new Date(), level, message, e);
                }
            });
        }
    }

    private String name = "";
    private volatile boolean nodeDown = false;
    /** Provided interfaces by "oid iid". */
    final Map<String, DOFOperation.Provide> table = new ConcurrentHashMap<>();
    /** Subscribed and registered peers by "oid iid item". */
    private final Map<String, Set<Peer>> notified = new ConcurrentHashMap<>();
    private final List<Runnable> parts = new CopyOnWriteArrayList<>();

    public DOF(Config config) {
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setNodeDown() {
        nodeDown = true;
        log(Log.Level.INFO, "node down", null);
    }

    public void destroy() {
        for (Runnable part : parts) {
            part.run();
        }
        parts.clear();
        table.clear();
    }

    public DOFSystem createSystem() {
        DOFSystem system = new DOFSystem(this);
        parts.add(system::destroy);
        return system;
    }

    public DOFSystem createSecureSystem(DOFCredentials credentials, int timeout) throws DOFException {
        requireCredentials(credentials);
        return createSystem();
    }

    public DOFConnection createConnection(DOFAddress address, DOFConnection.Type type) {
        DOFConnection connection = new DOFConnection(this, address, type);
        parts.add(connection::destroy);
        return connection;
    }

    public DOFConnection createSecureConnection(DOFAddress address, DOFConnection.Type type, DOFCredentials credentials) throws DOFException {
        requireCredentials(credentials);
        return createConnection(address, type);
    }

    /** A secure group connection has no socket: once it has credentials it stands connected. */
    public DOFConnection createGroupConnection(DOFGroupAddress group, DOFCredentials credentials) throws DOFException {
        requireCredentials(credentials);
        return createConnection(null, null);
    }

    public DOFServer createServer(DOFAddress address, DOFServer.Type type) {
        DOFServer server = new DOFServer(this, address, type, false);
        parts.add(server::destroy);
        return server;
    }

    public DOFServer createSecureServer(DOFAddress address, DOFServer.Type type, DOFCredentials credentials) throws DOFException {
        requireCredentials(credentials);
        return createServer(address, type);
    }

    /** Listens for datagrams on the group's port on this machine and answers from there; it joins no group. */
    public DOFServer createMulticastServer(DOFAddress group, DOFServer unicastServer) {
        DOFServer server = new DOFServer(this, group, DOFServer.Type.DATAGRAM, true);
        parts.add(server::destroy);
        return server;
    }

    private static void requireCredentials(DOFCredentials credentials) throws DOFException {
        if (credentials == null) {
            throw new DOFException("Credentials are required for security.");
        }
    }

    void log(Log.Level level, String message, Throwable e) {
        Log.log(level, name + ": " + message, e);
    }

    static Thread spawn(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static void send(Peer peer, String line) {
        try {
            peer.send(line);
        } catch (IOException e) {
            // the peer has gone; what it asked for is dropped with it
        }
    }

    /** Reads requests a line at a time until the stream ends; answers on the same socket. */
    void serveStream(Socket socket) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            OutputStream out = socket.getOutputStream();
            Peer peer = line -> {
                synchronized (out) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            };
            String line;
            while ((line = reader.readLine()) != null) {
                serve(peer, line);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Reads one request a datagram until the socket closes; answers the sender. */
    void serveDatagrams(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Peer peer = datagramPeer(socket, packet.getSocketAddress());
                for (String line : text.split("\n")) {
                    serve(peer, line);
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    static Peer datagramPeer(DatagramSocket socket, java.net.SocketAddress to) {
        return line -> {
            byte[] data = (line + "\n").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(data, data.length, to));
        };
    }

    void serve(Peer peer, String line) {
        String[] words = line.trim().split("\\s+");
        if (nodeDown || words[0].isEmpty()) {
            return;
        }
        if (words[0].equals("node")) {
            log(Log.Level.INFO, "peer " + line.trim() + " connected", null);
            return;
        }
        if (words[0].matches("ok|fail|changed|signal")) {
            return; // a peer's answer or notification, not a request
        }
        log(Log.Level.DEBUG, "request: " + line.trim(), null);
        try {
            request(peer, words);
        } catch (RuntimeException e) {
            send(peer, "fail bad request");
        }
    }

    private void request(Peer peer, String[] words) {
        String command = words[0];
        boolean wellFormed = switch (command) {
            case "get", "register", "session" -> words.length == 4;
            case "set" -> words.length == 5;
            case "subscribe" -> words.length == 4 || words.length == 5;
            case "invoke" -> words.length >= 4;
            default -> false;
        };
        if (!wellFormed) {
            throw new IllegalArgumentException(command);
        }
        DOFObjectID oid = DOFObjectID.create(words[1]);
        DOFInterfaceID iid = DOFInterfaceID.create(words[2]);
        DOFObjectID sessionID = command.equals("session") ? DOFObjectID.create(words[3]) : null;
        int itemID = sessionID == null ? Integer.parseInt(words[3]) : 0;
        List<DOFValue> values = new ArrayList<>();
        for (int i = 4; i < words.length; i++) {
            values.add(new DOFInt32(Integer.parseInt(words[i])));
        }

        DOFOperation.Provide provide = table.get(oid + " " + iid);
        if (provide == null) {
            send(peer, "fail no provider");
            return;
        }
        if (sessionID != null) {
            provide.provider.session(provide, new DOFRequest.Session(peer), provide.object, iid, sessionID, iid);
            return;
        }
        DOFInterface.Item item = provide.iface.item(command.equals("invoke") ? "m" : command.equals("register") ? "e" : "p", itemID);
        if (item == null) {
            send(peer, "fail no item");
            return;
        }
        String key = oid + " " + iid + " " + itemID;
        switch (command) {
            case "get" -> provide.provider.get(provide, new DOFRequest.Get(peer), (DOFInterface.Property) item);
            case "set" -> provide.provider.set(provide, new DOFRequest.Set(peer), (DOFInterface.Property) item, values.get(0));
            case "invoke" -> provide.provider.invoke(provide, new DOFRequest.Invoke(peer), (DOFInterface.Method) item, values);
            case "subscribe" -> provide.provider.subscribe(provide, new DOFRequest.Subscribe(peer, () -> listen(key, peer)),
                    (DOFInterface.Property) item, values.isEmpty() ? 0 : ((DOFInt32) values.get(0)).get());
            default -> provide.provider.register(provide, new DOFRequest.Register(peer, () -> listen(key, peer)), (DOFInterface.Event) item);
        }
    }

    private void listen(String key, Peer peer) {
        notified.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(peer);
    }

    void notifyPeers(String key, String line) {
        Set<Peer> peers = notified.get(key);
        if (peers == null) {
            return;
        }
        for (Peer peer : peers) {
            try {
                peer.send(line);
            } catch (IOException e) {
                peers.remove(peer);
            }
        }
    }

    /** Asks the provider for the property's value and sends it to the property's subscribers. */
    void changed(DOFObject object, DOFInterface.Property property) {
        String key = object.oid + " " + property.getInterfaceID() + " " + property.getItemID();
        DOFOperation.Provide provide = table.get(object.oid + " " + property.getInterfaceID());
        Set<Peer> peers = notified.get(key);
        if (provide == null || peers == null || peers.isEmpty()) {
            return;
        }
        provide.provider.get(provide, new DOFRequest.Get(line -> {
            if (line.startsWith("ok ")) {
                notifyPeers(key, "changed " + key + line.substring(2));
            }
        }), property);
    }
}
