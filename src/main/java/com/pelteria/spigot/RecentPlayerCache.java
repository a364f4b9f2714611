package com.pelteria.spigot;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bewaart welke spelers recent zijn gequit zodat hun UUID opzoekbaar blijft
 * via /wg report <naam> nadat ze offline zijn.
 */
public class RecentPlayerCache {

    /** 30 minuten in seconden */
    private static final long WINDOW_SECONDS = 30 * 60L;

    /**
     * quitTime starts the 30-minute window during which the name still resolves to this UUID.
     */
    private record Entry(UUID uuid, Instant quitTime) {}

    private final Map<String, Entry> byName = new ConcurrentHashMap<>();

    public void onQuit(String name, UUID uuid) {
        // Keys are lowercased, so lookups ignore case, and a later quit under the same name
        // replaces the earlier entry.
        byName.put(name.toLowerCase(), new Entry(uuid, Instant.now()));
    }

    /**
     * Zoek een UUID op op basis van naam.
     * Retourneert null als de naam onbekend is
     * of als de speler meer dan 30 minuten geleden is gequit.
     */
    public UUID lookup(String name) {
        Entry e = byName.get(name.toLowerCase());
        if (e == null) return null;
        // Expiry is lazy: a player who quit 31 minutes ago is removed on this lookup and gets
        // null.
        if (Instant.now().isAfter(e.quitTime.plusSeconds(WINDOW_SECONDS))) {
            byName.remove(name.toLowerCase());
            return null;
        }
        return e.uuid;
    }

    /** Alle namen die nog niet verlopen zijn (voor tab-completion). */
    public Collection<String> recentNames() {
        Instant cutoff = Instant.now().minusSeconds(WINDOW_SECONDS);
        // Expired entries are pruned first, and the names returned are the lowercased keys.
        byName.entrySet().removeIf(entry -> entry.getValue().quitTime.isBefore(cutoff));
        return byName.keySet();
    }
}
