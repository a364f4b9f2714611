/*
 * Implements the core's PlatformAdapter on top of Bukkit so WardenCore can kick players, send
 * messages, check permissions, schedule work and log without using server classes itself. The
 * staff permission and message templates are read through plugin.getWardenConfig() on each call,
 * so they always reflect the current config. A null player UUID means the console. Offline targets
 * are skipped for kicks and direct messages. The core expresses timing in seconds, which is
 * converted to Bukkit ticks here, with the plugin registered as owner of every task.
 */
package com.pelteria.spigot;

import com.pelteria.core.PlatformAdapter;
import com.pelteria.core.api.model.AltMatch;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Bridges WardenCore to Bukkit/Spigot APIs.
 */
public class SpigotAdapter implements PlatformAdapter {

    private final PelteRiaPlugin plugin;

    public SpigotAdapter(PelteRiaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void kickPlayer(UUID uuid, String message) {
        // Bukkit player methods must run on the main server thread and callers may be on an async
        // thread, so the kick is deferred to the next tick. The player is looked up again there in
        // case they left in the meantime.
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.kick(Component.text(message));
            }
        });
    }

    @Override
    public void sendMessage(UUID playerUuid, String message) {
        // Non-player senders of /wg reach here as a null UUID, so their replies go to the console.
        if (playerUuid == null) {
            Bukkit.getConsoleSender().sendMessage(message);
            return;
        }
        Player player = Bukkit.getPlayer(playerUuid);
        // Messages to players who are offline or unknown are dropped without error.
        if (player != null && player.isOnline()) {
            player.sendMessage(message);
        }
    }

    @Override
    public void broadcastToStaff(String message) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The console always receives a copy as well, even when no online player holds the
            // permission.
            if (online.hasPermission(plugin.getWardenConfig().staffPermission)) {
                online.sendMessage(message);
            }
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }

    @Override
    public void broadcastToStaffClickable(String message, String url) {
        // Bouw een Component met een klikbare [OPEN]-knop die de rapport-URL opent
        Component component = Component.text()
                .append(Component.text("[WARDEN GUARD] ", NamedTextColor.GOLD))
                .append(Component.text(message, NamedTextColor.YELLOW)
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(
                                Component.text("Klik om rapport te openen", NamedTextColor.GRAY))))
                .append(Component.text(" [OPEN]", NamedTextColor.AQUA, TextDecoration.UNDERLINED)
                        .clickEvent(ClickEvent.openUrl(url))
                        .hoverEvent(HoverEvent.showText(
                                Component.text(url, NamedTextColor.GRAY))))
                .build();

        // Uses the same staff filter as broadcastToStaff; both the message text and the [OPEN]
        // suffix open the same URL when clicked.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission(plugin.getWardenConfig().staffPermission)) {
                online.sendMessage(component);
            }
        }
        // Console krijgt gewone tekst
        Bukkit.getConsoleSender().sendMessage("§6[WARDEN GUARD] " + message + " " + url);
    }

    @Override
    public boolean hasPermission(UUID uuid, String permission) {
        Player player = Bukkit.getPlayer(uuid);
        // An offline or unknown player counts as lacking every permission.
        return player != null && player.hasPermission(permission);
    }

    @Override
    public void runAsync(Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    @Override
    public void scheduleAsync(Runnable task, long initialDelaySeconds, long periodSeconds) {
        // Bukkit works in ticks: 20 ticks = 1 second
        long initialTicks = initialDelaySeconds * 20L;
        // Example: a 300-second sync interval becomes 6000 ticks; the initial delay is converted
        // the same way.
        long periodTicks  = periodSeconds * 20L;
        // The timer runs off the main thread, so the task must not call Bukkit player methods
        // directly. kickPlayer above handles that for kicks.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, initialTicks, periodTicks);
    }

    /** Log via the plugin's JUL logger. */
    @Override
    public void logInfo(String message) {
        plugin.getLogger().info(message);
    }

    @Override
    public void logWarning(String message) {
        plugin.getLogger().warning(message);
    }

    @Override
    public void logSevere(String message) {
        plugin.getLogger().severe(message);
    }

    @Override
    public Logger getLogger() {
        return plugin.getLogger();
    }

    @Override
    public void notifyAltDetected(UUID uuid, String username, AltMatch match) {
        // Fills the alt warning template: {player} is the joining account, {linked} is the matched
        // account, and {level} and {reason} come from that match's highest ban.
        String msg = plugin.getWardenConfig().altWarnStaff
                .replace("{player}", username)
                .replace("{linked}", match.username)
                .replace("{level}", String.valueOf(match.highestBanLevel))
                .replace("{reason}", match.banReason);
        // §e is the legacy yellow colour code, prepended before the staff broadcast.
        broadcastToStaff("§e" + msg);
    }

    @Override
    public String getStaffPermission() { return plugin.getWardenConfig().staffPermission; }

    @Override
    public List<String[]> getOnlinePlayersData() {
        // Each entry is a three-element array in fixed order: UUID string, player name, and IP
        // address without the port.
        List<String[]> result = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Players whose address is unavailable are left out, so one of them cannot break the
            // whole list.
            if (p.getAddress() == null) continue; // skip players without address info
            String ip = p.getAddress().getAddress().getHostAddress();
            result.add(new String[]{ p.getUniqueId().toString(), p.getName(), ip });
        }
        return result;
    }
}
