// Part of the stand-in school server (see SchoolServer.java): for tests and the start command, not the real server.
package stubserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The push endpoint (server_api.md §3, §4) on 127.0.0.1:{@link #PORT}, the app's R.string.pushServerPort. Frames both
 * ways are a 4-byte big-endian length and that many UTF-8 bytes. A connection whose first frame is a JSON object speaks
 * the JSON push protocol (com.pelderia.pushclient); any other speaks the MINA text protocol (com.gardera.minaclient).
 */
class PushServer {
    static final int PORT = 18081;
    /** MINA topic per push objectName; "通知回复" has no MINA topic. */
    private static final Map<String, String> TOPICS = Map.of("通知", "notice", "班级圈", "classCircle", "组互动", "groupInteractive", "青豆卡", "sweep");

    private final ServerSocket socket;
    private final Thread acceptor;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** Every non-empty frame a client sent, in order, e.g. "1@@teacher1@@1001@@null" or {"appId":"roseapp","type":"2"}. */
    final List<String> received = new CopyOnWriteArrayList<>();
    /** JSON-protocol objects not yet acknowledged (type "4"): guid -> clientId and frame; re-sent when that client id registers again. */
    private final Map<String, String[]> unacked = new LinkedHashMap<>();

    private class Conn {
        final Socket s;
        final DataOutputStream out;
        Boolean json; // decided by the first frame
        String login; // MINA: the registered user; JSON: the client id
        final Set<String> topics = new HashSet<>();

        Conn(Socket s) throws IOException { this.s = s; out = new DataOutputStream(s.getOutputStream()); }

        synchronized void send(String text) {
            try {
                byte[] b = text.getBytes(StandardCharsets.UTF_8);
                out.writeInt(b.length);
                out.write(b);
                out.flush();
            } catch (IOException e) { close(); }
        }

        void close() {
            conns.remove(this);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    PushServer() {
        try {
            socket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) { throw new UncheckedIOException(e); }
        acceptor = new Thread(this::accept, "stubserver-push");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        try {
            acceptor.join(5000); // the port is free only once the blocked accept has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        conns.forEach(Conn::close);
    }

    /** Drops every open connection, as a network failure would. */
    void dropAll() { conns.forEach(Conn::close); }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Conn c = new Conn(socket.accept());
                conns.add(c);
                Thread t = new Thread(() -> read(c), "stubserver-push-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; }
        }
    }

    private void read(Conn c) {
        try (DataInputStream in = new DataInputStream(c.s.getInputStream())) {
            while (true) {
                int n = in.readInt();
                if (n < 0) break;
                byte[] b = new byte[n];
                in.readFully(b);
                String frame = new String(b, StandardCharsets.UTF_8);
                if (frame.isEmpty()) continue;
                received.add(frame);
                if (c.json == null) c.json = frame.startsWith("{");
                if (c.json) json(c, JsonParser.parseString(frame).getAsJsonObject());
                else text(c, frame.split("@@"));
            }
        } catch (IOException | RuntimeException e) {
            // closed by either side, or a broken frame: the connection ends
        }
        c.close();
    }

    /** MINA text commands (common/Common.java): 1 register, 2 heartbeat, 4 subscribe, 5 logout, 10 reconnect. */
    private void text(Conn c, String[] f) {
        switch (f[0]) {
            case "1": // a new login of this user elsewhere puts the older connection out (5)
                for (Conn other : conns) if (other != c && !other.json && f[1].equals(other.login)) { other.login = null; other.send("5"); }
                c.login = f[1];
                c.topics.clear();
                break;
            case "4":
                if (f[1].equals(c.login)) c.topics.add(f[2]);
                break;
            case "5":
                c.close();
                break;
            case "10":
                c.login = f[1];
                c.topics.clear();
                c.send("11");
                break;
            default: // "2" heartbeat: no reply
        }
    }

    /** JSON commands by "type": 0 keepalive, 2 appId, 3 clientId, 4 ack. */
    private void json(Conn c, JsonObject o) {
        String type = o.has("type") ? o.get("type").getAsString() : "";
        if ("3".equals(type)) {
            c.login = o.get("clientId").getAsString();
            synchronized (unacked) {
                unacked.values().stream().filter(u -> u[0].equals(c.login)).forEach(u -> c.send(u[1]));
            }
        } else if ("4".equals(type)) {
            synchronized (unacked) { unacked.remove(o.get("guid").getAsString()); }
        }
    }

    /** Sends a push payload (a flat JSON object with objectName, as §5) to the user's open connections. */
    void deliver(String loginName, Map<String, String> payload) {
        String objectName = payload.get("objectName"), topic = TOPICS.get(objectName);
        Map<String, String> content = new LinkedHashMap<>(payload);
        content.remove("objectName");
        if ("组互动".equals(objectName)) content.put("type", content.get("typeName")); // MINA reads type, not typeName (§3)
        for (Conn c : conns) {
            if (c.json == null || !loginName.equals(c.login)) continue;
            if (!c.json && topic != null && c.topics.contains(topic)) {
                c.send("6@@" + SchoolServer.GSON.toJson(content) + "@@" + topic);
            } else if (c.json) {
                JsonObject o = new JsonObject();
                String guid = UUID.randomUUID().toString();
                o.addProperty("guid", guid);
                o.addProperty("objectName", objectName);
                o.add("pushContent", SchoolServer.GSON.toJsonTree(content));
                synchronized (unacked) { unacked.put(guid, new String[] {loginName, o.toString()}); }
                c.send(o.toString());
            }
        }
    }
}
