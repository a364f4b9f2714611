package org.bukkit.event;

/** Stand-in for the Paper API (not the real one): marks a class whose handlers get events. */
public interface Listener {
}
