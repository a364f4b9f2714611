package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API (not the real one): a player has joined and is online. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) { super(player); }
}
