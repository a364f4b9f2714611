/*
 * Immutable value for one ban, built by ApiClient from sync and seen replies and keyed by
 * playerUuid in BanCache.
 */
package com.pelteria.core.api.model;

import java.util.UUID;

/** A single ban entry. */
public class BanRecord {
    public final UUID playerUuid;
    public final String username;
    public final String banId;
    public final int level;
    public final String reason;

    public BanRecord(UUID playerUuid, String username, String banId, int level, String reason) {
        this.playerUuid = playerUuid;
        this.username = username;
        this.banId = banId;
        this.level = level;
        // A missing reason is replaced here so display code never sees null.
        this.reason = reason != null ? reason : "No reason specified";
    }
}
