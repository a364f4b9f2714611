package com.pelteria.core.api.model;

/** A linked account returned by POST /players/seen. */
public class AltMatch {
    /**
     * uuid is kept as the raw string from the response; it is not parsed or validated.
     */
    public final String uuid;
    public final String username;
    public final String matchType;
    /** Highest ban level on the linked account. */
    public final int highestBanLevel;
    public final String banReason;

    public AltMatch(String uuid, String username, String matchType, int highestBanLevel, String banReason) {
        this.uuid = uuid;
        this.username = username;
        this.matchType = matchType;
        this.highestBanLevel = highestBanLevel;
        this.banReason = banReason;
    }
}
