package com.pelteria.core;

import com.pelteria.core.api.model.AltMatch;

import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Abstraction layer that separates platform-specific behaviour (messaging,
 * permissions, scheduling, kicking) from the shared {@link WardenCore} logic.
 *
 * <p>Each runtime implements this interface once; all business logic lives
 * in {@link WardenCore}.</p>
 */
public interface PlatformAdapter {

    // ── Player communication ──────────────────────────────────────────────────

    /**
     * Kick a player from the server.
     *
     * @param uuid    platform UUID of the target player
     * @param message kick reason shown to the player
     */
    void kickPlayer(UUID uuid, String message);

    /**
     * Send a message to a specific player.
     *
     * @param uuid    platform UUID of the target player
     * @param message message to send (may contain legacy colour codes)
     */
    void sendMessage(UUID uuid, String message);

    // ── Broadcast ─────────────────────────────────────────────────────────────

    /**
     * Broadcast a message to all online staff members.
     */
    void broadcastToStaff(String message);

    /**
     * Broadcast a clickable URL link to all online staff members.
     *
     * @param message prefix message shown before the link
     * @param url     URL that staff members can click
     */
    void broadcastToStaffClickable(String message, String url);

    /**
     * Notify the appropriate target about a newly detected alt account.
     *
     * @param uuid     platform UUID of the alt who just joined
     * @param username in-game username of the alt
     * @param match    API alt-match data
     */
    void notifyAltDetected(UUID uuid, String username, AltMatch match);

    // ── Permissions ───────────────────────────────────────────────────────────

    /**
     * Check whether a player (by platform UUID) has a given permission node.
     *
     * @param uuid       platform UUID of the player
     * @param permission permission node to check
     * @return {@code true} when the player holds the permission
     */
    boolean hasPermission(UUID uuid, String permission);

    // ── Scheduling ────────────────────────────────────────────────────────────

    /**
     * Run a task asynchronously (single execution).
     *
     * @param task runnable to execute on an async thread
     */
    void runAsync(Runnable task);

    /**
     * Schedule a repeating async task.
     *
     * @param task          runnable to execute
     * @param delaySeconds  initial delay before first execution
     * @param periodSeconds interval between subsequent executions
     */
    void scheduleAsync(Runnable task, long delaySeconds, long periodSeconds);

    // ── Logging ───────────────────────────────────────────────────────────────

    /** @param message message to write at INFO level */
    void logInfo(String message);

    /** @param message message to write at WARNING level */
    void logWarning(String message);

    /** @param message message to write at SEVERE/ERROR level */
    void logSevere(String message);

    /** @return the platform-specific logger for direct use when needed */
    Logger getLogger();

    // ── Staff permission node ─────────────────────────────────────────────────

    /** @return the permission node used to identify staff members */
    String getStaffPermission();

    // ── Bulk player data (for /wg scan) ──────────────────────────────────────

    /**
     * Return all currently online players as a list of string arrays:
     * {@code [uuid, username, ip]}.
     *
     * <p>Used by {@link WardenCore#handleScan} to run a bulk lookup without
     * holding a direct reference to the platform player objects.</p>
     */
    List<String[]> getOnlinePlayersData();
}
