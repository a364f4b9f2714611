package com.pelteria.spigot.listener;

import com.pelteria.core.WardenCore;
import com.pelteria.spigot.PelteRiaPlugin;
import com.pelteria.spigot.RecentPlayerCache;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Screens each joining player through {@link WardenCore#checkPlayerJoin} and remembers each player
 * who quits in the {@link RecentPlayerCache}.
 */
public class JoinListener implements Listener {

    private final RecentPlayerCache recentPlayers;

    public JoinListener(RecentPlayerCache recentPlayers) {
        this.recentPlayers = recentPlayers;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : null;
        PelteRiaPlugin plugin = PelteRiaPlugin.getInstance();
        // The check makes an HTTP call, so it runs off the main thread; the player is online by
        // now, so the core sees their bypass permission. The kick goes back to the main thread.
        // The core is fetched on each join, so a reload() reaches this listener too.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String kickMessage = plugin.getWardenCore().checkPlayerJoin(uuid, name, ip);
            if (kickMessage != null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) player.kick(Component.text(kickMessage));
                });
            }
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        recentPlayers.onQuit(event.getPlayer().getName(), event.getPlayer().getUniqueId());
    }
}
