package org.bukkit.command;

/** Stand-in for the Paper API (not the real one): runs a command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
