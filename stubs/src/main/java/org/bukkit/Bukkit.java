package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Paper API's static facade (not the real one): hands each call on to the
 * stand-in {@link Server} that was started last.
 */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    static void setServer(Server current) { server = current; }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }

    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }

    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

    public static CommandMap getCommandMap() { return server.getCommandMap(); }

    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
}
