package com.pelteria.core;

import com.pelteria.core.api.ApiClient;
import com.pelteria.core.api.model.AltMatch;
import com.pelteria.core.api.model.BanRecord;
import com.pelteria.core.api.model.SeenResponse;
import com.pelteria.core.cache.BanCache;
import com.pelteria.core.config.WardenConfig;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

/**
 * Platform-agnostic core logic shared across all Warden Guard runtimes.
 *
 * <p>This class owns everything that does not depend on a specific platform API:
 * ban caching, sync scheduling, join-check logic, staff broadcasts, and command
 * handling. All platform-specific behaviour is delegated to
 * {@link PlatformAdapter}.</p>
 *
 * <p>The retry queue {@link ConcurrentLinkedQueue} is safe for concurrent use.</p>
 */
public class WardenCore {

    private final WardenConfig config;
    private final PlatformAdapter platform;
    private final ApiClient api;
    private final BanCache banCache;

    /** Timestamp of the last successful ban sync. {@code null} until first sync succeeds. */
    private volatile Instant lastSync = null;

    // ── Retry queue ───────────────────────────────────────────────────────────

    private static class PendingPlayer {
        /**
         * attempts starts at 0 and is raised each time a failed retry is re-queued.
         */
        final UUID uuid; final String username; final String ip; int attempts;
        PendingPlayer(UUID uuid, String username, String ip) {
            this.uuid = uuid; this.username = username; this.ip = ip; this.attempts = 0;
        }
    }

    /**
     * Written by join checks, scan tasks and flushRetryQueue, which may run on different threads.
     */
    private final ConcurrentLinkedQueue<PendingPlayer> retryQueue =
            new ConcurrentLinkedQueue<>();

    // ── Constructor ───────────────────────────────────────────────────────────

    /**
     * Initialise the core without starting any async tasks.
     * Call {@link #onEnable()} after the platform plugin/mod has fully initialised
     * to start scheduling.
     *
     * @param config   loaded configuration values
     * @param platform platform-specific operations adapter
     */
    public WardenCore(WardenConfig config, PlatformAdapter platform) {
        this.config   = config;
        this.platform = platform;
        // The platform's logger is requested at construction time, so the adapter must be able to
        // supply it before onEnable.
        this.api      = new ApiClient(config, platform.getLogger());
        this.banCache = new BanCache();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /**
     * Start background tasks: initial ban sync (async), periodic re-sync and
     * periodic retry-queue flushing.
     * Should be called from the platform's enable/start hook.
     */
    public void onEnable() {
        platform.logInfo("Warden Guard ingeschakeld. API: " + config.apiUrl);
        platform.runAsync(this::performSync);
        // The first periodic run waits one full interval, because the runAsync call above already
        // performs the startup sync.
        platform.scheduleAsync(this::performSync, config.syncIntervalSeconds, config.syncIntervalSeconds);
        // The retry queue is first flushed 30 seconds after enable, then every 30 seconds.
        platform.scheduleAsync(this::flushRetryQueue, 30L, 30L);
    }

    /**
     * Perform any platform-independent teardown.
     */
    public void onDisable() {
        platform.logInfo("Warden Guard uitgeschakeld.");
    }

    // ── Join-check logic ──────────────────────────────────────────────────────

    /**
     * Evaluate a joining player and decide what action to take.
     *
     * <p>Reports the sighting to the API when join checks are enabled. Falls back
     * to the local cache when no API response is available, and queues the player
     * for retry when the API call fails.</p>
     *
     * <p>Execution flow:</p>
     * <ol>
     *   <li>Return {@code null} immediately if the player holds the bypass
     *       permission.</li>
     *   <li>Call the API to record the sighting and retrieve any active ban.</li>
     *   <li>If no API response, fall back to the in-memory cache.</li>
     *   <li>Act on ban level (auto-kick or staff warn) and any alt-detection result.</li>
     * </ol>
     *
     * <p>When the return value is non-{@code null} the caller must kick the player
     * with the returned message. When it is {@code null} the player may proceed to
     * join normally.</p>
     *
     * @param uuid     platform UUID of the joining player
     * @param username in-game username
     * @param ip       player's IP address
     * @return kick message when the player must be disconnected, or {@code null}
     *         when they should be allowed through
     */
    public String checkPlayerJoin(UUID uuid, String username, String ip) {
        // Bypass permission — trusted players skip all checks
        if (platform.hasPermission(uuid, "pelteria.bypass")) return null;

        // Call the backend when join checks are enabled and the API is usable.
        SeenResponse seenResponse = null;
        // When join checks or the API are off, nothing is queued for retry and only the local
        // cache decides.
        if (config.checkOnJoin && !api.isDisabled()) {
            seenResponse = api.playerSeen(uuid, username, ip);
            // A null response means the API call failed. The player is queued for a later sighting
            // report and the check falls through to the cache below.
            if (seenResponse == null) {
                // API call failed — queue for retry
                retryQueue.add(new PendingPlayer(uuid, username, ip));
            }
        }

        // With an API response the cache fallback is never used. The method ends at the return
        // below unless a kick message is returned first.
        if (seenResponse != null) {
            // ── Ban check ───────────────────────────────────────────────────
            List<BanRecord> activeBans = seenResponse.activeBans;
            if (!activeBans.isEmpty()) {
                // Only the first active ban in the API's order is acted on and cached.
                BanRecord ban = activeBans.get(0);
                // Cached here so that the fallback path can still act on this ban when a later
                // join gets no API response.
                banCache.put(uuid, ban);

                // An autoBanLevel of 0 or below turns auto-kick off. Otherwise the ban level is
                // compared inclusively: with autoBanLevel 3, a level 3 ban kicks.
                if (config.autoBanLevel > 0 && ban.level >= config.autoBanLevel) {
                    platform.logInfo("[WG] Auto-kick " + username + " (" + uuid
                            + ") — Level " + ban.level + ": " + ban.reason);
                    String kickMsg = config.warnStaffOnKick
                            .replace("{player}", username)
                            .replace("{level}",  String.valueOf(ban.level))
                            .replace("{reason}", ban.reason);
                    platform.broadcastToStaff("§c[WG] " + kickMsg);
                    return config.bannedMessage;
                }

                String msg = config.warnStaffOnJoin
                        .replace("{player}", username)
                        .replace("{level}",  String.valueOf(ban.level))
                        .replace("{reason}", ban.reason);
                platform.broadcastToStaff("§e[WG] " + msg);
            } else {
                // Player confirmed unbanned by API — remove from cache
                banCache.remove(uuid);
            }

            // ── Alt detection ───────────────────────────────────────────────
            if (config.altDetectionEnabled && !seenResponse.altMatches.isEmpty()) {
                // Exact matches are always in scope. Other match types count only when
                // altIncludeSubnet is set.
                List<AltMatch> inScope = seenResponse.altMatches.stream()
                        .filter(m -> "exact".equals(m.matchType) || config.altIncludeSubnet)
                        .collect(Collectors.toList());

                List<AltMatch> triggered = inScope.stream()
                        .filter(m -> m.highestBanLevel >= config.altMinBanLevel)
                        .collect(Collectors.toList());

                if (!triggered.isEmpty()) {
                    AltMatch top = triggered.get(0);
                    // When alt-kick is on, staff are not notified through notifyAltDetected. The
                    // kick is only logged.
                    if (config.altKickEnabled) {
                        platform.logInfo("[WG] Alt-kick " + username + " (" + uuid
                                + ") — linked to " + top.username);
                        return config.altKickMessage
                                .replace("{linked}", top.username)
                                .replace("{level}",  String.valueOf(top.highestBanLevel));
                    }
                    platform.notifyAltDetected(uuid, username, top);
                } else if (config.altLogAll && !inScope.isEmpty()) {
                    // This path runs only when no in-scope match reaches altMinBanLevel.
                    AltMatch top = inScope.get(0);
                    String msg = config.altWarnStaffAll
                            .replace("{player}",  username)
                            .replace("{linked}", top.username);
                    platform.broadcastToStaff("§7[WG] " + msg);
                }
            }
            // Alt detection can only return a kick message. Otherwise the player is admitted here.
            return null;
        }

        // ── No API response — fall back to local cache ───────────────────────
        BanRecord cached = banCache.get(uuid);
        // A player with no API response and no cached ban is let through.
        if (cached == null) return null;

        if (config.autoBanLevel > 0 && cached.level >= config.autoBanLevel) {
            platform.logInfo("[WG] Auto-kick " + username + " (" + uuid
                    + ") via cache — Level " + cached.level + ": " + cached.reason);
            String kickMsg = config.warnStaffOnKick
                    .replace("{player}", username)
                    .replace("{level}",  String.valueOf(cached.level))
                    .replace("{reason}", cached.reason);
            platform.broadcastToStaff("§c[WG] " + kickMsg);
            return config.bannedMessage;
        }

        String msg = config.warnStaffOnJoin
                .replace("{player}", username)
                .replace("{level}",  String.valueOf(cached.level))
                .replace("{reason}", cached.reason);
        platform.broadcastToStaff("§e[WG] " + msg);
        return null;
    }

    // ── Ban-reporting ─────────────────────────────────────────────────────────

    /**
     * Report a manual ban to the Warden Guard API asynchronously and broadcast
     * the resulting dashboard URL to staff.
     *
     * <p>The HTTP call is dispatched on an async thread via
     * {@link PlatformAdapter#runAsync}. On success, uses
     * {@link PlatformAdapter#broadcastToStaffClickable} to send the URL.
     * On failure, sends a plain error message to staff.</p>
     *
     * @param uuid     UUID of the banned player
     * @param username in-game username
     * @param reason   ban reason; falls back to {@code "No reason specified"}
     *                 when {@code null} or empty
     */
    public void handlePlayerBan(UUID uuid, String username, String reason) {
        // Null and empty reasons both map to the default text before the value is captured by the
        // async task.
        final String finalReason = (reason == null || reason.isEmpty())
                ? "No reason specified"
                : reason;

        platform.runAsync(() -> {
            String reportUrl = api.reportBan(uuid, username, finalReason);
            if (reportUrl != null) {
                // The URL is sent separately as the clickable part, so the {url} placeholder is
                // stripped from the label and the leftover spaces are trimmed. For example,
                // "Rapport: {url}" becomes "Rapport:".
                String label = config.reportUrlMessage.replace("{url}", "");
                platform.broadcastToStaffClickable(label.trim(), reportUrl);
            } else if (api.isDisabled()) {
                platform.broadcastToStaff("§c[WARDEN GUARD] Rapport kon niet worden aangemaakt — API uitgeschakeld. Herstel de sleutel in config.yml en voer /wg reload uit.");
            } else {
                platform.broadcastToStaff("§c[WARDEN GUARD] Rapport kon niet worden aangemaakt. Controleer de console voor details.");
            }
        });
    }

    // ── Command handlers ──────────────────────────────────────────────────────

    /**
     * {@code /wg report <player>} — report the given player to the API,
     * then broadcast the resulting report URL to all staff.
     *
     * @param sender     UUID of the command sender (receives error messages)
     * @param targetName username of the player to report
     * @param targetUuid UUID of the target player, or {@code null} if not found
     */
    public void handleReport(UUID sender, String targetName, UUID targetUuid) {
        if (targetUuid == null) {
            platform.sendMessage(sender, "§c[WARDEN GUARD] Speler '" + targetName + "' niet gevonden.");
            return;
        }

        // The result URL goes to all staff, but a failure is reported only to the sender.
        platform.runAsync(() -> {
            String url = api.reportBan(targetUuid, targetName, "Handmatig rapport");
            if (url != null) {
                String label = config.reportUrlMessage.replace("{url}", "").trim();
                platform.broadcastToStaffClickable(label, url);
            } else {
                platform.sendMessage(sender, "§c[WARDEN GUARD] Rapport kon niet worden aangemaakt.");
            }
        });
    }

    /**
     * {@code /wg check <player>} — check the local ban cache for the given player.
     *
     * <p>Uses the cache populated by {@link #checkPlayerJoin} and the periodic sync.
     * No API call is made. Looks up by UUID when known, otherwise by name. If the
     * player is not in the cache they are reported as not banned.
     * Run {@code /wg sync} to refresh the cache first if accuracy is critical.</p>
     *
     * @param sender     UUID of the command sender
     * @param targetName username being checked (used for messages)
     * @param targetUuid UUID of the target player, or {@code null} if unknown
     */
    public void handleCheck(UUID sender, String targetName, UUID targetUuid) {
        // Falls back to a name lookup when the UUID is unknown, so the result depends on which
        // name the cache holds for that ban.
        BanRecord record = (targetUuid != null) ? banCache.get(targetUuid) : banCache.getByName(targetName);

        if (record != null) {
            platform.sendMessage(sender, "§c" + config.isBannedMessage
                    .replace("{player}", targetName)
                    .replace("{level}",  String.valueOf(record.level))
                    .replace("{reason}", record.reason));
        } else {
            platform.sendMessage(sender, "§a" + config.notBannedMessage
                    .replace("{player}", targetName));
        }
    }

    /**
     * {@code /wg sync} — force an immediate ban sync.
     *
     * @param sender UUID of the command sender (receives a completion message)
     */
    public void handleSync(UUID sender) {
        // The count shows the cache size after the attempt. A failed sync keeps the previous
        // cache, so the count does not change.
        platform.runAsync(() -> {
            performSync();
            platform.sendMessage(sender, "§a" + config.syncCompleteMessage
                    .replace("{count}", String.valueOf(banCache.size())));
        });
    }

    /**
     * {@code /wg status} — display current configuration and sync state to the sender.
     *
     * @param sender UUID of the command sender
     */
    public void handleStatus(UUID sender) {
        // Shows only the last four characters. For example, "abcd1234" is shown as "****1234".
        // Keys of four characters or fewer show only the asterisks.
        String maskedKey = config.apiKey.length() > 4
                ? "****" + config.apiKey.substring(config.apiKey.length() - 4)
                : "****";

        platform.sendMessage(sender, "§6[WARDEN GUARD] Status:");
        platform.sendMessage(sender, "§7API URL: §f" + config.apiUrl);
        platform.sendMessage(sender, "§7API Sleutel: §f" + maskedKey);
        platform.sendMessage(sender, "§7Bans geladen: §f" + banCache.size());

        // The formatter needs a zone to format an Instant. The time is shown in the server's
        // default zone.
        String syncTimeStr = (lastSync != null)
                ? DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")
                        .withZone(ZoneId.systemDefault())
                        .format(lastSync)
                : "Nog niet";
        platform.sendMessage(sender, "§7Laatste sync: §f" + syncTimeStr);
        platform.sendMessage(sender, "§7API status: " + (api.isDisabled() ? "§cUitgeschakeld" : "§aActief"));
        platform.sendMessage(sender, "§7Alt-detectie: " + (config.altDetectionEnabled ? "§aAan" : "§cUit"));
    }

    /**
     * Send the command usage listing to the given sender.
     *
     * @param sender UUID of the command sender
     */
    public void printUsage(UUID sender) {
        platform.sendMessage(sender, "§6[WARDEN GUARD] Commands:");
        platform.sendMessage(sender, "§7  /wg report <speler> §f- Genereer rapport URL");
        platform.sendMessage(sender, "§7  /wg check <speler>  §f- Controleer banstatus");
        platform.sendMessage(sender, "§7  /wg sync            §f- Forceer synchronisatie");
        platform.sendMessage(sender, "§7  /wg scan            §f- Scan alle online spelers");
        platform.sendMessage(sender, "§7  /wg status          §f- Verbindingsstatus");
        platform.sendMessage(sender, "§7  /wg ping            §f- Test API verbinding");
        platform.sendMessage(sender, "§7  /wg reload          §f- Herlaad config.yml");
    }

    // ── Ping + Scan ───────────────────────────────────────────────────────────

    /**
     * {@code /wg scan} — report every online player to the API, queueing failed
     * lookups for retry, and tell the sender how many succeeded.
     *
     * @param sender UUID of the command sender
     */
    public void handleScan(UUID sender) {
        // Player data is read on the calling thread before the async task starts. Each entry is
        // [uuid, username, ip].
        List<String[]> players = platform.getOnlinePlayersData();
        if (players.isEmpty()) {
            platform.sendMessage(sender, "§e[WARDEN GUARD] Geen spelers online om te scannen.");
            return;
        }
        platform.sendMessage(sender, "§7[WARDEN GUARD] Scan gestart voor §f" + players.size() + "§7 speler(s)...");
        platform.runAsync(() -> {
            int success = 0;
            for (String[] p : players) {
                // p[0] must be a valid UUID string, because UUID.fromString throws otherwise.
                UUID uuid = UUID.fromString(p[0]);
                String username = p[1];
                String ip = p[2];
                SeenResponse r = api.playerSeen(uuid, username, ip);
                if (r != null) {
                    success++;
                } else {
                    retryQueue.add(new PendingPlayer(uuid, username, ip));
                }
                // Waits 100 ms between API calls, so 50 players take at least about 5 seconds. If
                // interrupted, the flag is restored and the scan stops, and the summary below then
                // reports a partial count.
                try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            platform.sendMessage(sender, "§a[WARDEN GUARD] Scan klaar — §f" + success + "/" + players.size() + "§a spelers verwerkt.");
        });
    }

    /**
     * {@code /wg ping} — test the API connection and report the result to the sender.
     *
     * @param sender UUID of the command sender
     */
    public void handlePing(UUID sender) {
        platform.sendMessage(sender, "§7[WARDEN GUARD] API aanpingen...");
        platform.runAsync(() -> {
            // -1 is the value checked below for an unreachable API. Any other code that is not
            // handled is shown as unexpected.
            int code = api.ping();
            if (code == 200) {
                platform.sendMessage(sender, "§a[WARDEN GUARD] Verbinding OK §7(HTTP 200)");
            } else if (code == 401) {
                platform.sendMessage(sender, "§c[WARDEN GUARD] Verbinding mislukt §7— ongeldige API-sleutel (HTTP 401)");
            } else if (code == 403) {
                platform.sendMessage(sender, "§c[WARDEN GUARD] Verbinding mislukt §7— server niet goedgekeurd (HTTP 403)");
            } else if (code == -1) {
                platform.sendMessage(sender, "§c[WARDEN GUARD] Verbinding mislukt §7— API niet bereikbaar");
            } else {
                platform.sendMessage(sender, "§e[WARDEN GUARD] Onverwacht antwoord §7(HTTP " + code + ")");
            }
        });
    }

    // ── Retry queue ───────────────────────────────────────────────────────────

    private void flushRetryQueue() {
        // Skipped while the API is disabled. Queued players stay in the queue until a later flush.
        if (retryQueue.isEmpty() || api.isDisabled()) return;
        int retried = 0;
        List<PendingPlayer> failed = new ArrayList<>();
        PendingPlayer p;
        while ((p = retryQueue.poll()) != null) {
            SeenResponse r = api.playerSeen(p.uuid, p.username, p.ip);
            // A failed entry goes back on the queue for the next flush until it has been re-added
            // five times, and is dropped after that. A successful lookup is never re-added.
            if (r == null && p.attempts < 5) {
                p.attempts++;
                failed.add(p);
            }
            // Counts every poll, so each queued player once per flush.
            retried++;
        }
        retryQueue.addAll(failed);
        if (retried > 0) platform.logInfo("[WG] Retry queue flushed: " + retried + " player(s) processed.");
    }

    // ── Internal sync ─────────────────────────────────────────────────────────

    /**
     * Fetch the current ban list from the API and replace the local cache.
     *
     * <p>If the API returns an error, the existing cache is retained and a warning
     * is logged so the server can continue operating with the last known ban state.</p>
     */
    private void performSync() {
        // null means the sync failed.
        List<BanRecord> bans = api.syncBans();
        if (bans != null) {
            // Replaces the cache instead of merging into it, so bans that are no longer active
            // disappear after a successful sync.
            banCache.replace(bans);
            // Only set on success. The field is volatile because status commands read it from
            // threads other than the sync task.
            lastSync = Instant.now();
            platform.logInfo("[WG] Gesynchroniseerd: " + bans.size() + " actieve bans geladen.");
        } else {
            platform.logWarning("[WG] Sync mislukt — bestaande cache behouden ("
                    + banCache.size() + " bans).");
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /**
     * @return {@code true} when the API is not disabled and a non-blank,
     *         non-placeholder API key is configured
     */
    public boolean isApiActive() {
        // The placeholder key from the default config counts as inactive, as does a blank key.
        return !api.isDisabled()
                && !config.apiKey.equals("your_api_key_here")
                && !config.apiKey.isBlank();
    }

    /** @return the underlying ban cache */
    public BanCache getBanCache() {
        return banCache;
    }

    /** @return the loaded configuration */
    public WardenConfig getConfig() {
        return config;
    }

    /** @return timestamp of the last successful sync, or {@code null} if never */
    public Instant getLastSync() {
        return lastSync;
    }

}
