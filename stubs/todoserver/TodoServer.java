// Stand-in for the todo server the reminders sync with: a loopback HTTP server (JDK com.sun.net.httpserver) with its own todo list.
package todoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /todos/pending-notify answers the todos with notify kinds still owed, as
 * [{"id", "title", "detail", "notify_kinds": [..]}]; POST /todos/mark-notified takes
 * {"ids": [..], "kind": ".."}, prints it, records it and drops that kind from those todos. Both need
 * "Authorization: Bearer {token}".
 */
public final class TodoServer {
    private interface Handler {
        String handle(HttpExchange exchange) throws Exception;
    }

    private final String token;
    private final HttpServer server;
    private final Map<Integer, JSONObject> todos = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> owed = new HashMap<>();
    private final Map<String, List<Integer>> notified = new HashMap<>();

    public TodoServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/todos/pending-notify", exchange -> serve(exchange, "GET", this::pending));
        server.createContext("/todos/mark-notified", exchange -> serve(exchange, "POST", this::markNotified));
        server.start();
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public synchronized void add(int id, String title, String detail, String... notifyKinds) throws Exception {
        todos.put(id, new JSONObject().put("id", id).put("title", title).put("detail", detail));
        owed.put(id, new LinkedHashSet<>(java.util.Arrays.asList(notifyKinds)));
    }

    /** The ids mark-notified reported for kind, in the order they came. */
    public synchronized List<Integer> notified(String kind) {
        return new ArrayList<>(notified.getOrDefault(kind, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String pending(HttpExchange exchange) throws Exception {
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, JSONObject> todo : todos.entrySet()) {
            Set<String> kinds = owed.get(todo.getKey());
            if (!kinds.isEmpty()) {
                out.put(new JSONObject(todo.getValue().toString()).put("notify_kinds", new JSONArray(kinds)));
            }
        }
        return out.toString();
    }

    private synchronized String markNotified(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String kind = body.getString("kind");
        JSONArray ids = body.getJSONArray("ids");
        System.out.println("todo server marked " + kind + " " + ids);
        int marked = 0;
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.getInt(i);
            notified.computeIfAbsent(kind, k -> new ArrayList<>()).add(id);
            Set<String> kinds = owed.get(id);
            if (kinds != null && kinds.remove(kind)) {
                marked++;
            }
        }
        return new JSONObject().put("marked", marked).toString();
    }

    private void serve(HttpExchange exchange, String method, Handler handler) throws IOException {
        int status;
        String body;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "{\"error\":\"unauthorized\"}";
        } else if (!method.equals(exchange.getRequestMethod())) {
            status = 405;
            body = "{\"error\":\"method not allowed\"}";
        } else {
            try {
                body = handler.handle(exchange);
                status = 200;
            } catch (Exception e) {
                status = 400;
                body = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
