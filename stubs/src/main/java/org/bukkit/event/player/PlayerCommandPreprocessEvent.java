package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API (not the real one): a player typed a command, not yet run. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    /** The whole line, with its leading slash. */
    public String getMessage() { return message; }
}
