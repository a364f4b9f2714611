package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ban-list web API (it can't be had here): a small working replacement on
 * 127.0.0.1. {@code GET /bans/sync} answers the bans file, read on each request;
 * {@code POST /players/seen} remembers the player's name and IP and answers their bans and the
 * other players seen on the same IP or /24; {@code POST /bans/report} stores a report and answers
 * the URL on which it shows. A wrong {@code X-API-Key} gets 401.
 *
 * <p>Start: {@code java -cp standins-1.0.0-server.jar standin.BanListApi <port> <api key> <bans file>}</p>
 */
public class BanListApi {

    private final String apiKey;
    private final Path bansFile;
    private final Map<String, JsonObject> seen = new ConcurrentHashMap<>();
    private final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());
    private int port;
    private HttpServer server;

    /** @param port the port to listen on, or 0 for a free one */
    public BanListApi(int port, String apiKey, Path bansFile) {
        this.port = port;
        this.apiKey = apiKey;
        this.bansFile = bansFile;
    }

    public static void main(String[] args) throws IOException {
        BanListApi api = new BanListApi(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        api.start();
        System.out.println("Ban-list API replacement on http://127.0.0.1:" + api.port());
    }

    /** Listens again, on the same port after a stop; what it has seen and stored stays. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() { server.stop(0); }

    public int port() { return port; }

    /** The players seen, by UUID: the body of their last {@code POST /players/seen}. */
    public Map<String, JsonObject> seen() { return seen; }

    /** The reports stored, in order: the bodies of {@code POST /bans/report}. */
    public List<JsonObject> reports() { return reports; }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path;
        try (exchange) {
            if (route.startsWith("GET /reports/")) {
                int index = Integer.parseInt(path.substring("/reports/".length())) - 1;
                send(exchange, 200, reports.get(index).toString());
            } else if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                send(exchange, 401, "{\"error\":\"invalid api key\"}");
            } else if (route.equals("GET /bans/sync")) {
                send(exchange, 200, Files.readString(bansFile));
            } else if (route.equals("POST /players/seen")) {
                send(exchange, 200, playerSeen(body(exchange)).toString());
            } else if (route.equals("POST /bans/report")) {
                reports.add(body(exchange));
                send(exchange, 200, "{\"reportUrl\":\"http://127.0.0.1:" + port + "/reports/" + reports.size() + "\"}");
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private JsonObject playerSeen(JsonObject player) throws IOException {
        String uuid = player.get("uuid").getAsString();
        String ip = player.has("ip") ? player.get("ip").getAsString() : null;
        JsonArray bans = JsonParser.parseString(Files.readString(bansFile)).getAsJsonObject().getAsJsonArray("bans");

        JsonArray altMatches = new JsonArray();
        for (Map.Entry<String, JsonObject> other : seen.entrySet()) {
            String otherIp = other.getValue().has("ip") ? other.getValue().get("ip").getAsString() : null;
            if (other.getKey().equals(uuid) || ip == null || otherIp == null) continue;
            String matchType = ip.equals(otherIp) ? "exact" : subnet(ip).equals(subnet(otherIp)) ? "subnet" : null;
            if (matchType == null) continue;
            JsonObject match = new JsonObject();
            match.addProperty("uuid", other.getKey());
            match.add("username", other.getValue().get("username"));
            match.addProperty("matchType", matchType);
            match.addProperty("highestBanLevel", 0);
            for (JsonObject ban : bansOf(other.getKey(), bans)) {
                if (ban.get("level").getAsInt() > match.get("highestBanLevel").getAsInt()) {
                    match.add("highestBanLevel", ban.get("level"));
                    match.add("banReason", ban.get("reason"));
                }
            }
            altMatches.add(match);
        }
        seen.put(uuid, player);

        JsonArray activeBans = new JsonArray();
        bansOf(uuid, bans).forEach(activeBans::add);
        JsonObject answer = new JsonObject();
        answer.add("activeBans", activeBans);
        answer.add("altMatches", altMatches);
        return answer;
    }

    private static List<JsonObject> bansOf(String uuid, JsonArray bans) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonElement ban : bans) {
            JsonObject player = ban.getAsJsonObject().getAsJsonObject("player");
            if (player != null && uuid.equals(player.get("minecraftUuid").getAsString())) own.add(ban.getAsJsonObject());
        }
        return own;
    }

    /** The first three parts of an IPv4 address, the whole of any other. */
    private static String subnet(String ip) {
        return ip.contains(".") ? ip.substring(0, ip.lastIndexOf('.')) : ip;
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
