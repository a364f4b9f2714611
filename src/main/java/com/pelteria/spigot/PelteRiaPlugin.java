/*
 * Boots the plugin and wires Bukkit to the platform-independent core. On enable, it writes the
 * default config if none exists and builds a WardenConfig from it. It then wraps itself in a
 * SpigotAdapter to create the WardenCore, registers the join and ban listeners and the /wg
 * executor, and finally starts the core. One RecentPlayerCache is created here and shared by
 * JoinListener and WgCommand. reload() stops the old core, cancels this plugin's scheduled tasks,
 * re-reads the file and starts a fresh core, while listeners and the command stay registered.
 */
package com.pelteria.spigot;

import com.pelteria.core.WardenCore;
import com.pelteria.core.config.WardenConfig;
import com.pelteria.spigot.command.WgCommand;
import com.pelteria.spigot.listener.BanListener;
import com.pelteria.spigot.listener.JoinListener;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PelteRiaPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and never cleared in this class, so getInstance returns null
     * only before the plugin has been enabled.
     */
    private static PelteRiaPlugin instance;
    private WardenCore wardenCore;
    private WardenConfig wardenConfig;
    private RecentPlayerCache recentPlayerCache;

    public static PelteRiaPlugin getInstance() { return instance; }

    @Override
    public void onEnable() {
        instance = this;

        // Copies the bundled config.yml into the data folder only when no file exists there, so
        // edits made by server owners are kept.
        saveDefaultConfig();
        wardenConfig = loadConfig();

        // The adapter is given this plugin as task owner, which is what lets cancelTasks(this) in
        // reload remove every timer the core scheduled through it.
        SpigotAdapter adapter = new SpigotAdapter(this);
        wardenCore = new WardenCore(wardenConfig, adapter);

        // The same instance goes to JoinListener and WgCommand, so names recorded through the
        // listener become resolvable by /wg report and check.
        recentPlayerCache = new RecentPlayerCache();

        getServer().getPluginManager().registerEvents(
                new JoinListener(recentPlayerCache), this);

        BanListener banListener = new BanListener(this);
        getServer().getPluginManager().registerEvents(banListener, this);
        // Hook into LiteBans if it is available
        banListener.tryRegisterLiteBans();

        WgCommand wgCmd = new WgCommand(this, recentPlayerCache);
        // getCommand looks up the wg command declared in plugin.yml, and a single WgCommand object
        // handles both execution and tab completion.
        getCommand("wg").setExecutor(wgCmd);
        getCommand("wg").setTabCompleter(wgCmd);

        wardenCore.onEnable();
    }

    @Override
    public void onDisable() {
        // Guards the case where onEnable failed before the core was created, leaving nothing to
        // shut down.
        if (wardenCore != null) wardenCore.onDisable();
    }

    public WardenConfig getWardenConfig() { return wardenConfig; }
    public WardenCore getWardenCore() { return wardenCore; }
    public RecentPlayerCache getRecentPlayerCache() { return recentPlayerCache; }

    public void reload() {
        // The old core is stopped and its tasks cancelled before the new one starts; otherwise
        // timers from both cores would run side by side.
        if (wardenCore != null) wardenCore.onDisable();
        getServer().getScheduler().cancelTasks(this);

        // reloadConfig re-reads config.yml from disk, so the getConfig call inside loadConfig sees
        // the edited values.
        reloadConfig();
        wardenConfig = loadConfig();

        SpigotAdapter adapter = new SpigotAdapter(this);
        // WgCommand and the listeners fetch the core through getWardenCore on every call, so they
        // pick up this new instance.
        wardenCore = new WardenCore(wardenConfig, adapter);
        wardenCore.onEnable();
    }

    /**
     * Passes values to the WardenConfig constructor by position, so the argument order here must
     * match its parameter order. Each getter falls back to its default when a key is missing; for
     * example, an absent sync_interval_seconds gives 300. Placeholders such as {player}, {level}
     * and {url} stay in the strings for later substitution.
     */
    private WardenConfig loadConfig() {
        FileConfiguration c = getConfig();
        return new WardenConfig(
                c.getString("pelteria.api_key", "your_api_key_here"),
                c.getString("pelteria.api_url", "https://bansync.example/api/v1"),
                c.getInt("pelteria.auto_ban_level", 2),
                c.getInt("pelteria.sync_interval_seconds", 300),
                c.getBoolean("pelteria.check_on_join", true),
                c.getBoolean("pelteria.notify_staff_on_ban", true),
                c.getString("pelteria.staff_permission", "pelteria.staff"),
                // Berichten
                c.getString("pelteria.messages.banned_message",
                        "Je bent verbannen van het Warden Guard netwerk. bansync.example/appeal"),
                c.getString("pelteria.messages.report_url_message",
                        "[WARDEN GUARD] Dien je banrapport in: {url}"),
                c.getString("pelteria.messages.not_banned",
                        "[WARDEN GUARD] {player} staat niet op de Warden Guard banlijst."),
                c.getString("pelteria.messages.is_banned",
                        "[WARDEN GUARD] {player} is VERBANNEN (Level {level}): {reason}"),
                c.getString("pelteria.messages.sync_complete",
                        "[WARDEN GUARD] Banlijst gesynchroniseerd. {count} bans geladen."),
                c.getString("pelteria.messages.no_permission",
                        "[WARDEN GUARD] Je hebt geen toestemming voor dit commando."),
                c.getString("pelteria.messages.warn_staff_on_join",
                        "[WG] {player} joined with a Level {level} ban: {reason}"),
                c.getString("pelteria.messages.warn_staff_on_kick",
                        "[WG] {player} tried to join but was blocked - Level {level} ban: {reason}"),
                // Alt detection
                c.getBoolean("pelteria.alt_detection.enabled", true),
                c.getBoolean("pelteria.alt_detection.kick_enabled", false),
                c.getInt("pelteria.alt_detection.min_ban_level", 2),
                c.getBoolean("pelteria.alt_detection.include_subnet", false),
                c.getString("pelteria.alt_detection.kick_message",
                        "Your account is linked to a banned player ({linked}). Appeal at bansync.example/appeal"),
                c.getString("pelteria.alt_detection.warn_staff",
                        "[WG] {player} flagged as potential alt of {linked} (Level {level} ban: {reason})"),
                // Log-all
                c.getBoolean("pelteria.alt_detection.log_all", false),
                c.getString("pelteria.alt_detection.warn_staff_all",
                        "[WG] {player} shares an IP with {linked} (no active ban)")
        );
    }
}
