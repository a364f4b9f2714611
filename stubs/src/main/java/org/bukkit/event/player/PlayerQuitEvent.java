package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Paper API (not the real one): a player is leaving, after a quit or a kick. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) { super(player); }
}
