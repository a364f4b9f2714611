package org.bukkit.command;

/** Stand-in for the Paper API (not the real one): the server's commands by label. */
public interface CommandMap {

    /** @return the command under this label (any case), or {@code null} when there is none */
    Command getCommand(String name);
}
