// Stand-in for the app's cloud sync server (the one NetService talks to). Not the real service:
// a small local HTTP server that keeps each group's mappings in memory.
package cloudserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CloudServer {
    private static final Gson GSON = new Gson();
    private static final Map<String, List<JsonObject>> GROUPS = new HashMap<>();
    private static HttpServer server;

    /**
     * Starts with no stored mappings. GET /mapping?groupName=g answers the group's items; PUT
     * /mapping with a JSON array stores each item in its groupName's list.
     */
    public static void start(int port) throws IOException {
        GROUPS.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mapping", CloudServer::handle);
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    /**
     * The live list of a group's stored items (ServerItem JSON objects), for seeding and changing
     * what the server holds.
     */
    public static synchronized List<JsonObject> data(String group) {
        return GROUPS.computeIfAbsent(group, g -> new ArrayList<>());
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        JsonArray out = new JsonArray();
        if ("GET".equals(ex.getRequestMethod())) {
            String group = "";
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("groupName=")) {
                    group = URLDecoder.decode(pair.substring(10), "UTF-8");
                }
            }
            data(group).forEach(out::add);
        } else if ("PUT".equals(ex.getRequestMethod())) {
            JsonArray in = GSON.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonArray.class);
            for (JsonElement e : in) {
                JsonObject item = e.getAsJsonObject();
                JsonElement group = item.get("groupName");
                List<JsonObject> list = data(group == null || group.isJsonNull() ? "" : group.getAsString());
                if (item.has("id") && !item.get("id").isJsonNull()) {
                    list.removeIf(o -> item.get("id").equals(o.get("id")));
                } else {
                    item.addProperty("id", nextId());
                }
                list.add(item);
                out.add(item);
            }
        } else {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return;
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("code", 0);
        resp.addProperty("errorMsg", "");
        resp.addProperty("currentTime", System.currentTimeMillis());
        resp.add("data", out);
        byte[] body = GSON.toJson(resp).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * One more than the highest id stored in any group, so ids never repeat.
     */
    private static long nextId() {
        return GROUPS.values().stream().flatMap(List::stream).filter(o -> o.has("id"))
                .mapToLong(o -> o.get("id").getAsLong()).max().orElse(0) + 1;
    }
}
