package com.pelteria.core.cache;

import com.pelteria.core.api.model.BanRecord;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe in-memory cache of the Warden Guard ban list.
 * All lookups are O(1). Replaced wholesale via atomic reference swap.
 */
public class BanCache {

    private final AtomicReference<Map<UUID, BanRecord>> byUuid = new AtomicReference<>(new ConcurrentHashMap<>());
    private final AtomicReference<Map<String, UUID>>    byName = new AtomicReference<>(new ConcurrentHashMap<>());

    /**
     * Replace the entire ban set atomically.
     * If two bans exist for the same player, the higher ban level wins.
     */
    public synchronized void replace(Collection<BanRecord> records) {
        Map<UUID, BanRecord> newByUuid = new ConcurrentHashMap<>();
        Map<String, UUID>    newByName = new ConcurrentHashMap<>();

        for (BanRecord r : records) {
            // Higher ban level wins when UUID appears twice
            BanRecord existing = newByUuid.get(r.playerUuid);
            // On equal levels the first record seen is kept. The name index only gets the winning
            // record: levels 1 then 3 for one UUID keep the level 3 entry and its username.
            if (existing == null || r.level > existing.level) {
                newByUuid.put(r.playerUuid, r);
                // Locale.ROOT keeps lowercasing independent of the default locale, so lookups
                // match regardless of case.
                newByName.put(r.username.toLowerCase(Locale.ROOT), r.playerUuid);
            }
        }

        byUuid.set(newByUuid);
        byName.set(newByName);
    }

    /** Add or update a single ban entry. */
    public synchronized void put(UUID uuid, BanRecord record) {
        // Writes into the current maps; the next replace discards this entry unless the new list
        // contains it.
        byUuid.get().put(uuid, record);
        byName.get().put(record.username.toLowerCase(Locale.ROOT), uuid);
    }

    /** Returns the BanRecord for this UUID, or null if not cached/banned. */
    public BanRecord get(UUID uuid) {
        return byUuid.get().get(uuid);
    }

    /** Returns the BanRecord for this username (case-insensitive), or null. */
    public BanRecord getByName(String name) {
        UUID uuid = byName.get().get(name.toLowerCase(Locale.ROOT));
        return uuid != null ? byUuid.get().get(uuid) : null;
    }

    public void remove(UUID uuid) {
        BanRecord removed = byUuid.get().remove(uuid);
        if (removed != null) {
            byName.get().remove(removed.username.toLowerCase(Locale.ROOT));
        }
    }

    public boolean has(UUID uuid) { return byUuid.get().containsKey(uuid); }

    public int size() { return byUuid.get().size(); }

    /**
     * A read-only view of the map current at call time; after replace it keeps showing the old
     * entries.
     */
    public Collection<BanRecord> getAll() { return Collections.unmodifiableCollection(byUuid.get().values()); }
}
