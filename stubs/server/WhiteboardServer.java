package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the whiteboard server, for running and testing the library on this machine. It
 * keeps whiteboards and their members in memory. A connection's first line is either a login line,
 * {action: "login", data: {cubeId}}, followed by one JSON command a line, or an HTTP GET request
 * for the whiteboard queries. Run: {@code WhiteboardServer <port>}.
 */
public class WhiteboardServer implements Runnable, Closeable {

    private final ServerSocket serverSocket;

    // Boards by id, oldest first.
    private final Map<String, JsonObject> boards = new LinkedHashMap<>();

    private final Map<String, Set<String>> members = new HashMap<>();

    private final Map<PrintWriter, String> connections = new LinkedHashMap<>();

    private int nextId = 1;

    public WhiteboardServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        new WhiteboardServer(Integer.parseInt(args[0])).run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        PrintWriter out = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null) {
                return;
            }
            if (line.startsWith("GET ")) {
                answerHttp(line.split(" ")[1], s.getOutputStream());
                return;
            }
            out = new PrintWriter(s.getOutputStream(), true);
            String cubeId = JsonParser.parseString(line).getAsJsonObject()
                    .getAsJsonObject("data").get("cubeId").getAsString();
            synchronized (this) {
                connections.put(out, cubeId);
            }
            while ((line = in.readLine()) != null) {
                handle(out, cubeId, JsonParser.parseString(line).getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("connection closed: " + e);
        } finally {
            synchronized (this) {
                connections.remove(out);
            }
        }
    }

    private synchronized void handle(PrintWriter sender, String cubeId, JsonObject message) {
        String service = message.get("service").getAsString();
        String action = message.get("action").getAsString();
        JsonObject data = message.getAsJsonObject("data");
        String whiteboardId;
        if (action.equals("create-whiteboard")) {
            whiteboardId = "wb-" + nextId++;
            JsonObject whiteboard = data.getAsJsonObject("whiteboard").deepCopy();
            whiteboard.addProperty("whiteboardId", whiteboardId);
            boards.put(whiteboardId, whiteboard);
            members.put(whiteboardId, new LinkedHashSet<String>());
        } else {
            whiteboardId = data.has("whiteboardId") ? data.get("whiteboardId").getAsString() : null;
        }
        if (!boards.containsKey(whiteboardId)) {
            send(sender, service, action + "-ack", 404, "whiteboard not found", new JsonObject());
            return;
        }
        Set<String> boardMembers = members.get(whiteboardId);
        // Told with -notify: the board's other members, and for an invite the invitees too.
        Set<String> others = new LinkedHashSet<>(boardMembers);
        JsonObject answer = data.deepCopy();
        answer.add("whiteboard", boards.get(whiteboardId));
        answer.add("from", user(cubeId));
        switch (action) {
            case "create-whiteboard":
            case "join-whiteboard":
            case "accept-whiteboard-invite":
                boardMembers.add(cubeId);
                break;
            case "quit-whiteboard":
            case "reject-whiteboard-invite":
                boardMembers.remove(cubeId);
                break;
            case "destroy-whiteboard":
                boards.remove(whiteboardId);
                members.remove(whiteboardId);
                break;
            case "invite-whiteboard":
                for (JsonElement invitee : data.getAsJsonArray("members")) {
                    others.add(invitee.getAsString());
                }
                break;
            default:
                break;
        }
        if (data.has("cubeId")) {
            answer.add("user", user(data.get("cubeId").getAsString()));
        }
        others.remove(cubeId);
        send(sender, service, action + "-ack", 200, "ok", answer);
        for (Map.Entry<PrintWriter, String> connection : connections.entrySet()) {
            if (connection.getKey() != sender && connection.getValue().equals(cubeId)) {
                send(connection.getKey(), service, action + "-sync", 200, "ok", answer);
            } else if (others.contains(connection.getValue())) {
                send(connection.getKey(), service, action + "-notify", 200, "ok", answer);
            }
        }
    }

    private static JsonObject user(String cubeId) {
        JsonObject user = new JsonObject();
        user.addProperty("cubeId", cubeId);
        return user;
    }

    private static void send(PrintWriter out, String service, String action, int code, String desc, JsonObject data) {
        JsonObject message = new JsonObject();
        message.addProperty("service", service);
        message.addProperty("action", action);
        message.add("state", state(code, desc));
        message.add("data", data);
        out.println(message);
    }

    private static JsonObject state(int code, String desc) {
        JsonObject state = new JsonObject();
        state.addProperty("code", code);
        state.addProperty("desc", desc);
        return state;
    }

    /**
     * GET /whiteboard/group?groupId=&cubeIds=... and GET /whiteboard/cube?cubeId=&offset=&limit=.
     */
    private synchronized void answerHttp(String target, OutputStream out) throws IOException {
        String path = target.split("\\?")[0];
        Map<String, List<String>> query = query(target);
        JsonObject body = new JsonObject();
        JsonArray whiteboards = new JsonArray();
        if (path.equals("/whiteboard/group") && query.containsKey("groupId")) {
            String groupId = query.get("groupId").get(0);
            List<String> cubeIds = query.containsKey("cubeIds") ? query.get("cubeIds") : new ArrayList<String>();
            for (JsonObject whiteboard : boards.values()) {
                Set<String> boardMembers = new LinkedHashSet<>(members.get(whiteboard.get("whiteboardId").getAsString()));
                boardMembers.retainAll(cubeIds);
                if (whiteboard.has("groupId") && whiteboard.get("groupId").getAsString().equals(groupId)
                        && !boardMembers.isEmpty()) {
                    whiteboards.add(whiteboard);
                }
            }
        } else if (path.equals("/whiteboard/cube") && query.containsKey("cubeId")) {
            String cubeId = query.get("cubeId").get(0);
            int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset").get(0)) : 0;
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit").get(0)) : Integer.MAX_VALUE;
            int index = 0;
            for (JsonObject whiteboard : boards.values()) {
                if (members.get(whiteboard.get("whiteboardId").getAsString()).contains(cubeId)
                        && index++ >= offset && whiteboards.size() < limit) {
                    whiteboards.add(whiteboard);
                }
            }
        } else {
            body.add("state", state(400, "groupId or cubeId is missing"));
        }
        if (!body.has("state")) {
            body.add("state", state(200, "ok"));
            JsonObject data = new JsonObject();
            data.add("whiteboards", whiteboards);
            body.add("data", data);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, List<String>> query(String target) throws UnsupportedEncodingException {
        Map<String, List<String>> query = new HashMap<>();
        int start = target.indexOf('?');
        if (start < 0) {
            return query;
        }
        for (String pair : target.substring(start + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            String key = URLDecoder.decode(parts[0], "UTF-8");
            if (!query.containsKey(key)) {
                query.put(key, new ArrayList<String>());
            }
            query.get(key).add(parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        return query;
    }
}
