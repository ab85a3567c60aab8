package syncserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the sync server (cloud or desktop) that the phone talks to, which can't be had here.
 * It listens on 127.0.0.1 and starts from a JSON data file: accounts (email, password) with their
 * connections (id, name, secret) and, per connection, what is queued for the phone: messages
 * (dispatchId, to, message), outboundPayments (paymentId, recipient, amount), a config and a
 * balanceRequested flag; and currentVersion, the app version getCurrentVersion answers.
 * <ul>
 * <li>POST /frontlineSyncAutoProvision {"username", "password"}: 200 {"connections": [...]}, else 401.</li>
 * <li>POST /api/1/frontlinesync/&lt;id&gt; {"secret", "payload"}: 404 unknown id, 401 wrong secret;
 * else keeps the payload and hands out, once each, up to 10 queued messages, the queued payments,
 * the queued config and the balance request.</li>
 * <li>POST /getCurrentVersion: {"result": {"version": "&lt;currentVersion&gt;"}}.</li>
 * <li>POST /admin/queue/&lt;id&gt; with the same fields as a connection's queue: adds to that queue.</li>
 * </ul>
 * Start: java syncserver.SyncServer [port, default 8080] [data file, default stubs/syncserver-data.json]
 */
public class SyncServer {

    static final int MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE = 10;
    static final String SYNC_PATH = "/api/1/frontlinesync/";
    static final String QUEUE_PATH = "/admin/queue/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject data;
    private final HttpServer server;

    public SyncServer(int port, Reader dataFile) throws IOException {
        data = gson.fromJson(dataFile, JsonObject.class);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/syncserver-data.json";
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            SyncServer syncServer = new SyncServer(port, reader);
            System.out.println("sync server stand-in listening on http://127.0.0.1:" + syncServer.getPort());
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The payloads the phone has uploaded to a connection, oldest first.
     */
    public synchronized List<JsonObject> getReceived(int connectionId) {
        List<JsonObject> received = new ArrayList<>();
        queueList(findConnection(connectionId), "received").forEach(payload -> received.add(payload.getAsJsonObject()));
        return received;
    }

    /**
     * The config the phone last sent to a connection, or null.
     */
    public synchronized JsonObject getPhoneConfig(int connectionId) {
        JsonElement config = findConnection(connectionId).get("phoneConfig");
        return config == null ? null : config.getAsJsonObject();
    }

    /**
     * Adds to a connection's queue: messages, outboundPayments, config and balanceRequested.
     */
    public synchronized void queue(int connectionId, JsonObject additions) {
        JsonObject connection = findConnection(connectionId);
        for (String list : new String[]{"messages", "outboundPayments"}) {
            if (additions.has(list)) {
                queueList(connection, list).addAll(additions.getAsJsonArray(list));
            }
        }
        if (additions.has("config")) {
            connection.add("config", additions.get("config"));
        }
        if (additions.has("balanceRequested")) {
            connection.add("balanceRequested", additions.get("balanceRequested"));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + path + " " + body);
        int status;
        Object answer;
        synchronized (this) {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    status = 405;
                    answer = null;
                } else if (path.equals("/frontlineSyncAutoProvision")) {
                    answer = login(gson.fromJson(body, JsonObject.class));
                    status = answer == null ? 401 : 200;
                } else if (path.equals("/getCurrentVersion")) {
                    JsonObject version = new JsonObject();
                    version.add("version", data.get("currentVersion"));
                    JsonObject result = new JsonObject();
                    result.add("result", version);
                    answer = result;
                    status = 200;
                } else if (path.startsWith(SYNC_PATH) && findConnection(parseId(path, SYNC_PATH)) != null) {
                    JsonObject connection = findConnection(parseId(path, SYNC_PATH));
                    JsonObject upload = gson.fromJson(body, JsonObject.class);
                    boolean secretMatches = upload != null && upload.has("secret")
                            && upload.get("secret").getAsString().equals(connection.get("secret").getAsString());
                    answer = secretMatches ? sync(connection, upload.getAsJsonObject("payload")) : null;
                    status = secretMatches ? 200 : 401;
                } else if (path.startsWith(QUEUE_PATH) && findConnection(parseId(path, QUEUE_PATH)) != null) {
                    queue(parseId(path, QUEUE_PATH), gson.fromJson(body, JsonObject.class));
                    answer = null;
                    status = 200;
                } else {
                    answer = null;
                    status = 404;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = null;
                status = 400;
            }
        }
        byte[] response = (answer == null ? "" : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private JsonObject login(JsonObject credentials) {
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("email").getAsString().equals(credentials.get("username").getAsString())
                    && account.get("password").getAsString().equals(credentials.get("password").getAsString())) {
                JsonArray connections = new JsonArray();
                for (JsonElement connection : account.getAsJsonArray("connections")) {
                    JsonObject summary = new JsonObject();
                    for (String field : new String[]{"id", "name", "secret", "isNew"}) {
                        if (connection.getAsJsonObject().has(field)) {
                            summary.add(field, connection.getAsJsonObject().get(field));
                        }
                    }
                    connections.add(summary);
                }
                JsonObject answer = new JsonObject();
                answer.add("connections", connections);
                return answer;
            }
        }
        return null;
    }

    private JsonObject sync(JsonObject connection, JsonObject payload) {
        queueList(connection, "received").add(payload);
        if (payload.has("config")) {
            connection.add("phoneConfig", payload.get("config"));
        }
        JsonObject answer = new JsonObject();
        JsonArray queuedMessages = queueList(connection, "messages");
        JsonArray messages = new JsonArray();
        while (messages.size() < MAXIMUM_QUEUED_DISPATCH_FETCH_SIZE && queuedMessages.size() > 0) {
            messages.add(queuedMessages.remove(0));
        }
        answer.add("messages", messages);
        JsonArray payments = queueList(connection, "outboundPayments");
        answer.add("outboundPayments", payments.deepCopy());
        connection.add("outboundPayments", new JsonArray());
        if (connection.has("config")) {
            answer.add("config", connection.remove("config"));
        }
        JsonObject extras = new JsonObject();
        extras.addProperty("balanceRequested", connection.has("balanceRequested") && connection.get("balanceRequested").getAsBoolean());
        connection.addProperty("balanceRequested", false);
        answer.add("extras", extras);
        return answer;
    }

    private static JsonArray queueList(JsonObject connection, String name) {
        if (!connection.has(name)) {
            connection.add(name, new JsonArray());
        }
        return connection.getAsJsonArray(name);
    }

    private static int parseId(String path, String prefix) {
        try {
            return Integer.parseInt(path.substring(prefix.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private JsonObject findConnection(int id) {
        for (JsonElement account : data.getAsJsonArray("accounts")) {
            for (JsonElement connection : account.getAsJsonObject().getAsJsonArray("connections")) {
                if (connection.getAsJsonObject().get("id").getAsInt() == id) {
                    return connection.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
