/*
 * Holds every setting as a public final field: API credentials, sync and join-check options,
 * message templates and alt-detection switches. ApiClient reads apiUrl and apiKey on every
 * request. Values are passed positionally through one long constructor, and defaults() supplies a
 * complete set in that same order.
 */
package com.pelteria.core.config;

/**
 * Immutable plugin configuration loaded from config.yml.
 */
public class WardenConfig {

    public final String apiKey;
    /**
     * Stored without a trailing slash, so appending a path that starts with "/" never produces a
     * double slash.
     */
    public final String apiUrl;

    public final int autoBanLevel;
    public final int syncIntervalSeconds;
    public final boolean checkOnJoin;
    public final boolean notifyStaffOnBan;
    public final String staffPermission;

    public final String bannedMessage;
    public final String reportUrlMessage;
    public final String notBannedMessage;
    public final String isBannedMessage;
    public final String syncCompleteMessage;
    public final String noPermissionMessage;
    public final String warnStaffOnJoin;
    public final String warnStaffOnKick;

    // Alt detection — active (kick on login)
    public final boolean altDetectionEnabled;
    public final boolean altKickEnabled;
    public final int altMinBanLevel;
    public final boolean altIncludeSubnet;
    public final String altKickMessage;
    public final String altWarnStaff;

    // Alt detection — passive (log to staff only, non-banned alts)
    public final boolean altLogAll;
    public final String altWarnStaffAll;

    /**
     * All arguments are positional and many share a type, so swapping two Strings or two booleans
     * compiles silently; keep defaults() and any loader in this exact order.
     */
    public WardenConfig(
            String apiKey, String apiUrl,
            int autoBanLevel, int syncIntervalSeconds,
            boolean checkOnJoin, boolean notifyStaffOnBan, String staffPermission,
            String bannedMessage, String reportUrlMessage, String notBannedMessage,
            String isBannedMessage, String syncCompleteMessage, String noPermissionMessage,
            String warnStaffOnJoin, String warnStaffOnKick,
            boolean altDetectionEnabled, boolean altKickEnabled, int altMinBanLevel,
            boolean altIncludeSubnet, String altKickMessage, String altWarnStaff,
            boolean altLogAll, String altWarnStaffAll
    ) {
        this.apiKey              = apiKey;
        this.apiUrl              = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1) : apiUrl;
        this.autoBanLevel        = autoBanLevel;
        this.syncIntervalSeconds = syncIntervalSeconds;
        this.checkOnJoin         = checkOnJoin;
        this.notifyStaffOnBan    = notifyStaffOnBan;
        this.staffPermission     = staffPermission;
        this.bannedMessage       = bannedMessage;
        this.reportUrlMessage    = reportUrlMessage;
        this.notBannedMessage    = notBannedMessage;
        this.isBannedMessage     = isBannedMessage;
        this.syncCompleteMessage = syncCompleteMessage;
        this.noPermissionMessage = noPermissionMessage;
        this.warnStaffOnJoin     = warnStaffOnJoin;
        this.warnStaffOnKick     = warnStaffOnKick;
        this.altDetectionEnabled = altDetectionEnabled;
        this.altKickEnabled      = altKickEnabled;
        this.altMinBanLevel      = altMinBanLevel;
        this.altIncludeSubnet    = altIncludeSubnet;
        this.altKickMessage      = altKickMessage;
        this.altWarnStaff        = altWarnStaff;
        this.altLogAll           = altLogAll;
        this.altWarnStaffAll     = altWarnStaffAll;
    }

    /** Default configuration values. */
    public static WardenConfig defaults() {
        // The templates carry placeholders in braces, such as {player}, {level}, {reason}, {url},
        // {count} and {linked}; any code that renders them must replace these names exactly as
        // written.
        return new WardenConfig(
                "wg_live_sk_nl_xxxxxxxxxxxxxxxx",
                "https://api.banlist.example/v1",
                2, 300, true, true, "pelteria.staff",
                "Je bent verbannen van het Warden Guard netwerk. banlist.example/appeal",
                "[WARDEN GUARD] Dien je banrapport in: {url}",
                "[WARDEN GUARD] {player} staat niet op de Warden Guard banlijst.",
                "[WARDEN GUARD] {player} is VERBANNEN (Level {level}): {reason}",
                "[WARDEN GUARD] Banlijst gesynchroniseerd. {count} bans geladen.",
                "[WARDEN GUARD] Je hebt geen toestemming voor dit commando.",
                "[WG] {player} joined with a Level {level} ban: {reason}",
                "[WG] {player} tried to join but was blocked — Level {level} ban: {reason}",
                true, true, 2, false,
                "Je account is gekoppeld aan een verbannen speler ({linked}). Bezwaar maken op banlist.example/appeal",
                "[WG] {player} is mogelijk een alt van {linked} (Level {level} ban: {reason})",
                true,
                "[WG] {player} heeft hetzelfde IP-adres als {linked} (geen actieve ban)"
        );
    }
}
