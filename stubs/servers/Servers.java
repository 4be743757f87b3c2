/*
 * data.json is read before the port is tried, so a missing file throws even when a server already
 * answers; on a BindException this call returns without serving. Each request is dispatched on its
 * path, with query values URL-decoded; a repeated key keeps its last value, and a pair without '='
 * or with an empty key is dropped. Hits on /ads/add.php are counted per tipo/id key in the started
 * server's memory: two hits with tipo=v and id=3 answer "v 3 1", then "v 3 2".
 */
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's servers (api, balancer, lb.faucet, ads and thumbs, all under .example):
 * one HTTP server on 127.0.0.1 port 80 that answers from stubs/servers/data.json and the request.
 */
public class Servers {

    private static final Path DIR = Paths.get("stubs", "servers");

    private final JsonObject data;
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    private Servers(JsonObject data) {
        this.data = data;
    }

    /** Starts the server unless one already answers on the port (started by another sandbox). */
    public static void start() throws IOException {
        JsonObject data = new Gson().fromJson(Files.readString(DIR.resolve("data.json")), JsonObject.class);
        Servers servers = new Servers(data);
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException alreadyUp) {
            return;
        }
        http.createContext("/", servers::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/getZapGCRecente":
                JsonArray groups = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("groups")) {
                    JsonObject g = e.getAsJsonObject();
                    if (g.get("lang").getAsString().equals(q.get("lang")) && g.get("isGroup").getAsString().equals(q.get("isGroup"))) {
                        JsonObject row = new JsonObject();
                        row.add("titulo", g.get("titulo"));
                        row.add("informacoes", g.get("informacoes"));
                        row.add("username", g.get("username"));
                        groups.add(row);
                    }
                }
                send(exchange, "application/json", groups.toString().getBytes(StandardCharsets.UTF_8));
                break;
            case "/ads/showOne.php":
            case "/ads/show.php":
                JsonArray ads = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("ads")) {
                    JsonObject ad = e.getAsJsonObject();
                    if (!ad.get("lang").getAsString().equals(q.get("l"))) {
                        continue;
                    }
                    JsonObject row = new JsonObject();
                    row.add("id", ad.get("id"));
                    row.add("title", ad.get("title"));
                    row.add("desc", ad.get("desc"));
                    row.add("username", ad.get("username"));
                    if (path.equals("/ads/show.php")) {
                        row.add("link", ad.get("username"));
                        row.addProperty("image", "http://ads.example/image.php?u=" + ad.get("username").getAsString());
                    }
                    ads.add(row);
                    if (path.equals("/ads/showOne.php")) {
                        break;
                    }
                }
                String body = ads.size() == 0 && path.equals("/ads/show.php") ? "error" : ads.toString();
                send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
                break;
            case "/ads/add.php":
                int count = counts.merge(q.get("tipo") + "/" + q.get("id"), 1, Integer::sum);
                send(exchange, "text/plain", (q.get("tipo") + " " + q.get("id") + " " + count).getBytes(StandardCharsets.UTF_8));
                break;
            case "/image.php":
                send(exchange, "image/png", Files.readAllBytes(DIR.resolve("placeholder.png")));
                break;
            case "/getWalletNew.php":
                JsonObject wallet = data.getAsJsonObject("wallets").getAsJsonObject(q.get("id"));
                String answer = wallet == null
                        ? "x##0##Chat to start earning ZCR##0"
                        : "x##" + wallet.get("balance").getAsString() + "##" + wallet.get("message").getAsString()
                        + "##" + wallet.get("usd").getAsString();
                send(exchange, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
