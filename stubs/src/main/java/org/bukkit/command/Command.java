package org.bukkit.command;

/** Stand-in for the Paper API (not the real one): a command, handed to its executor. */
public class Command {
}
