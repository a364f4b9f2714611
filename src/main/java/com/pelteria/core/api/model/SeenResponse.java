/*
 * Pairs the active bans and alt matches parsed from one seen reply; both lists are stored as
 * passed.
 */
package com.pelteria.core.api.model;

import java.util.List;

/** The full response from POST /players/seen. */
public class SeenResponse {
    public final List<BanRecord> activeBans;
    public final List<AltMatch> altMatches;

    public SeenResponse(List<BanRecord> activeBans, List<AltMatch> altMatches) {
        this.activeBans = activeBans;
        this.altMatches = altMatches;
    }
}
