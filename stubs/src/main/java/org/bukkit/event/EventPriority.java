package org.bukkit.event;

/** Stand-in for the Paper API (not the real one): handlers run in this order, MONITOR last. */
public enum EventPriority {
    NORMAL,
    MONITOR
}
