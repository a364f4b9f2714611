/*
 * Wraps the remote ban service's HTTP endpoints: each public call builds a JSON body by string
 * concatenation, sends it through request/doRequest, and parses the reply with JsonUtil into the
 * model classes. Calls block the calling thread, with 8-second connect and read timeouts per
 * attempt. The one piece of shared mutable state is the volatile disabled flag. doRequest sets it
 * on a 401 or 403, and playerSeen, syncBans and reportBan check it first and return null. Failures
 * reach callers as null rather than exceptions; ping takes its own connection path.
 */
package com.pelteria.core.api;

import com.pelteria.core.api.model.AltMatch;
import com.pelteria.core.api.model.BanRecord;
import com.pelteria.core.api.model.JsonUtil;
import com.pelteria.core.api.model.SeenResponse;
import com.pelteria.core.config.WardenConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Thin HTTP client for the Warden Guard API.
 *
 * All network calls are made synchronously on whatever thread calls them.
 *
 * Notes:
 *   - 5xx responses: retry once after 5 seconds.
 *   - 401 / 403: disables all future calls until reload.
 */
public class ApiClient {

    /**
     * Read on every request for apiUrl and apiKey, so the base URL must already have its trailing
     * slash trimmed, which WardenConfig does.
     */
    private final WardenConfig config;
    private final Logger logger;

    /** Set to true on 401/403. All calls are skipped until the plugin is reloaded. */
    private volatile boolean disabled = false;

    public ApiClient(WardenConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    /**
     * Lets a caller tell a null caused by an earlier 401/403 apart from a one-off network or
     * server failure.
     */
    public boolean isDisabled() { return disabled; }

    // -------------------------------------------------------------------------
    // POST /players/seen
    // -------------------------------------------------------------------------

    public SeenResponse playerSeen(UUID uuid, String username, String ip) {
        // Returns null when disabled, when doRequest gives up on an error status, or on
        // IOException; otherwise both lists are present but may be empty.
        if (disabled) { logDisabled("playerSeen"); return null; }

        StringBuilder body = new StringBuilder("{");
        // The UUID is appended without escaping because its canonical string holds only hex digits
        // and hyphens.
        body.append("\"uuid\":\"").append(uuid).append("\",");
        body.append("\"username\":\"").append(escapeJson(username)).append("\"");
        // A null ip leaves the key out of the body entirely rather than sending an empty or null
        // value.
        if (ip != null) {
            body.append(",\"ip\":\"").append(escapeJson(ip)).append("\"");
        }
        body.append("}");

        try {
            String response = request("POST", "/players/seen", body.toString());
            // Null here means doRequest already logged a 4xx/5xx or an auth failure, so nothing
            // more is logged.
            if (response == null) return null;

            List<BanRecord> bans = new ArrayList<>();
            for (String obj : JsonUtil.getArray(response, "activeBans")) {
                String id    = JsonUtil.getString(obj, "id");
                int    level = JsonUtil.getInt(obj, "level");
                String reason= JsonUtil.getString(obj, "reason");
                // Every active ban is tied to the uuid and username passed in, not to fields of
                // the response object; a missing reason becomes BanRecord's default text.
                bans.add(new BanRecord(uuid, username, id, level, reason));
            }

            List<AltMatch> altMatches = new ArrayList<>();
            for (String obj : JsonUtil.getArray(response, "altMatches")) {
                String altUuid    = JsonUtil.getString(obj, "uuid");
                String altUsername= JsonUtil.getString(obj, "username");
                String matchType  = JsonUtil.getString(obj, "matchType");
                int    banLevel   = JsonUtil.getInt(obj, "highestBanLevel");
                String banReason  = JsonUtil.getString(obj, "banReason");
                altMatches.add(new AltMatch(altUuid, altUsername, matchType, banLevel, banReason));
            }

            return new SeenResponse(bans, altMatches);

        } catch (IOException e) {
            logger.warning("[WG] /players/seen failed: " + e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // GET /bans/sync
    // -------------------------------------------------------------------------

    /**
     * Fetch the full ban list.
     * @return list of bans, or null on failure.
     */
    public List<BanRecord> syncBans() {
        if (disabled) { logDisabled("syncBans"); return null; }

        try {
            String response = request("GET", "/bans/sync", null);
            if (response == null) return null;

            List<String> banObjects = JsonUtil.getArray(response, "bans");
            List<BanRecord> bans = new ArrayList<>();

            // Entries are skipped rather than failing the whole sync, so the returned list can be
            // shorter than banObjects; an empty list means no usable bans, unlike null, which
            // means the request failed.
            for (String obj : banObjects) {
                String id    = JsonUtil.getString(obj, "id");
                int    level = JsonUtil.getInt(obj, "level");
                String reason= JsonUtil.getString(obj, "reason");

                // "player" is a nested sub-object — extract it first, then parse fields from that
                String playerObj = JsonUtil.getObject(obj, "player");
                // A ban with no player sub-object cannot be keyed by UUID, so it is dropped
                // without logging.
                if (playerObj == null) continue;

                String uuidStr = JsonUtil.getString(playerObj, "minecraftUuid");
                String username= JsonUtil.getString(playerObj, "username");
                if (uuidStr == null || username == null) continue;

                // A malformed UUID is logged and only that entry is lost; the loop carries on with
                // the rest.
                try {
                    bans.add(new BanRecord(UUID.fromString(uuidStr), username, id, level, reason));
                } catch (IllegalArgumentException e) {
                    logger.warning("[WG] Invalid UUID in sync: " + uuidStr);
                }
            }

            return bans;

        } catch (IOException e) {
            logger.warning("[WG] /bans/sync failed: " + e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // POST /bans/report
    // -------------------------------------------------------------------------

    /**
     * Submit a ban report for a player.
     * @return the report URL, or null on failure.
     */
    public String reportBan(UUID uuid, String username, String reason) {
        if (disabled) { logDisabled("reportBan"); return null; }

        String body = "{\"playerUuid\":\"" + uuid + "\",\"playerUsername\":\"" +
                        escapeJson(username) + "\",\"reason\":\"" + escapeJson(reason) + "\"}";
        try {
            String response = request("POST", "/bans/report", body);
            if (response == null) return null;
            // Null is also returned when the reply lacks reportUrl, which callers cannot tell from
            // a failed request.
            return JsonUtil.getString(response, "reportUrl");
        } catch (IOException e) {
            logger.warning("[WG] /bans/report failed: " + e.getMessage());
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Ping — to verify the API key
    // -------------------------------------------------------------------------

    /** Returns the HTTP status code of GET /bans/sync, or -1 on network error. */
    public int ping() {
        try {
            // Uses shorter 5-second timeouts and bypasses doRequest, so it neither retries nor
            // sets disabled: a 401 comes back as the code 401, letting a caller check a key
            // without switching the client off.
            URL url = new URL(config.apiUrl + "/bans/sync");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("X-API-Key", config.apiKey);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code;
        } catch (IOException e) {
            return -1;
        }
    }

    // -------------------------------------------------------------------------
    // Core HTTP request
    // -------------------------------------------------------------------------

    private String request(String method, String path, String bodyStr) throws IOException {
        return doRequest(method, path, bodyStr, false);
    }

    /**
     * isRetry caps retries at one. For example, a first 503 sleeps 5 s and calls again with
     * isRetry true; a second 503 then falls through to the 4xx/5xx branch and returns null.
     */
    private String doRequest(String method, String path, String bodyStr, boolean isRetry) throws IOException {
        URL url = new URL(config.apiUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-API-Key", config.apiKey);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);

        // GET callers pass null, so no output stream is opened and no body or Content-Length is
        // sent.
        if (bodyStr != null) {
            conn.setDoOutput(true);
            byte[] bytes = bodyStr.getBytes(StandardCharsets.UTF_8);
            // Length is the UTF-8 byte count, not the character count: "é" is one char but two
            // bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
            }
        }

        int status;
        // getResponseCode throws when the server cannot be reached; disconnecting before
        // rethrowing lets the public method log the error and return null.
        try {
            status = conn.getResponseCode();
        } catch (IOException e) {
            conn.disconnect();
            throw e;
        }

        // disabled is volatile, so other threads see the switch on their next call; nothing in
        // this class clears it.
        if (status == 401) {
            disabled = true;
            logger.severe("[WG] Ongeldige API-sleutel — controleer config.yml. Verdere API-aanroepen uitgeschakeld tot reload.");
            conn.disconnect();
            return null;
        }
        if (status == 403) {
            disabled = true;
            logger.severe("[WG] Server niet goedgekeurd of gesuspendeerd. Verdere API-aanroepen uitgeschakeld tot reload.");
            conn.disconnect();
            return null;
        }

        if (status >= 500 && !isRetry) {
            logger.warning("[WG] API gaf " + status + " voor " + path + ". Herpoging over 5s...");
            conn.disconnect();
            // If interrupted, the sleep ends early and the flag is restored, but the retry still
            // runs at once.
            try { Thread.sleep(5000); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            return doRequest(method, path, bodyStr, true);
        }

        // Other client errors, such as 404 or 429, and a second 5xx return null without disabling
        // the client.
        if (status >= 400) {
            logger.warning("[WG] API gaf " + status + " voor " + path);
            conn.disconnect();
            return null;
        }

        InputStream is = conn.getInputStream();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        } finally {
            // Runs even if reading throws, so the connection is released on every path past the
            // status checks.
            conn.disconnect();
        }
    }

    private void logDisabled(String method) {
        logger.warning("[WG] " + method + " overgeslagen — API uitgeschakeld door eerdere 401/403. Herstel de API-sleutel en voer /wg reload uit.");
    }

    // -------------------------------------------------------------------------
    // Utilities
    // -------------------------------------------------------------------------

    private static String sha256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes and control characters
        // are not doubled again: a"b becomes a\"b. A null input yields an empty string, so a null
        // username is sent as "".
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }
}
