package org.bukkit.command;

/** Stand-in for the Paper API (not the real one): the console or a player. */
public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
