/*
 * Checks what joining players meet: kicks, notices to staff and the console, alt flags, the retry
 * queue while the API is down, and the effect of a refused key. Each test starts a fresh StandIn,
 * optionally with config lines that override the bundled config.yml, and sends joins as console
 * lines. Screening runs off the main thread, so each test waits on printed output or on the
 * players the replacement has seen before asserting.
 */
package com.pelteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Join screening through JoinListener and WardenCore, against the ban-list API replacement. */
class JoinScreeningTest {

    /**
     * The id the replacement's seen map uses for Griefer, and the one printed when the cache kicks
     * him.
     */
    private static final String GRIEFER_UUID = "fc55e503-efd6-3331-a6df-f7f5e1ebbd4b";

    @Test
    void kicksAtAutoBanLevelWarnsBelowItAndAdmitsTheRest() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // Mod holds the staff permission, so the block notice reaches Mod as well as the
            // console.
            s.console("join Mod 127.0.0.9 pelteria.staff", "join Griefer 10.0.0.1");
            s.await("[kick Griefer] Je bent verbannen van het Warden Guard netwerk. bansync.example/appeal");
            s.await("[Mod] [WG] [WG] Griefer tried to join but was blocked - Level 3 ban: Hacken");
            s.await("[console] [WG] [WG] Griefer tried to join but was blocked - Level 3 ban: Hacken");

            s.console("join Spammer 10.0.0.2");
            s.await("[Mod] [WG] [WG] Spammer joined with a Level 1 ban: Spam");
            s.console("join Alice 10.0.0.3");
            // Once the replacement has seen Alice her check is done; her name then appears in
            // exactly one line, her join line, so she got no warning or kick.
            s.awaitSeen("Alice");
            assertEquals(1, s.count("Alice"));
            // Spammer's Level 1 ban only warns staff; he is not kicked.
            assertEquals(0, s.count("[kick Spammer]"));
        }
    }

    @Test
    void bypassIsAdmittedUnseen() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // Griefer holds pelteria.bypass; waiting for Spammer's warning gives the earlier joins
            // time to be screened.
            s.console("join Mod 127.0.0.9 pelteria.staff", "join Griefer 10.0.0.1 pelteria.bypass", "join Spammer 10.0.0.2");
            s.await("[Mod] [WG] [WG] Spammer joined with a Level 1 ban: Spam");
            assertEquals(0, s.count("[kick Griefer]"));
            // A bypassing player is not sent to the API at all, so the replacement never records
            // Griefer.
            assertFalse(s.api.seen().containsKey(GRIEFER_UUID));
        }
    }

    @Test
    void flagsAltsOfBannedPlayersOnTheSameIpAndLogsTheRest() throws Exception {
        // log_all: true makes shared IPs without an active ban show up too.
        try (StandIn s = new StandIn(false, "log_all: true")) {
            s.console("join Mod 127.0.0.9 pelteria.staff", "join Griefer 10.1.1.1");
            s.await("[kick Griefer]");
            s.console("join Alt 10.1.1.1");
            // Alt shares Griefer's exact IP, so Alt is flagged; with default settings Alt is not
            // kicked.
            s.await("[Mod] [WG] Alt flagged as potential alt of Griefer (Level 3 ban: Hacken)");
            // Same /24 only: out of scope without include_subnet, so not even logged.
            s.console("join Bob 10.1.1.2");
            // Waiting for each sighting keeps the joins in order before the next one is sent.
            s.awaitSeen("Bob");
            s.console("join Carol 10.2.2.2");
            s.awaitSeen("Carol");
            s.console("join Dave 10.2.2.2");
            // Dave's shared IP with Carol is reported only because log_all is on.
            s.await("[Mod] [WG] [WG] Dave shares an IP with Carol (no active ban)");
            assertEquals(0, s.count("Bob flagged") + s.count("Bob shares"));
            assertEquals(0, s.count("[kick Alt]"));
        }
    }

    @Test
    void kicksAltsWhenKickEnabledAndCountsTheSubnetWhenIncluded() throws Exception {
        // Each override replaces the matching key's line in config.yml, keeping its indentation.
        try (StandIn s = new StandIn(false, "kick_enabled: true", "include_subnet: true")) {
            s.console("join Griefer 10.1.1.1");
            s.await("[kick Griefer]");
            s.console("join Alt 10.1.1.77");
            s.await("[kick Alt] Your account is linked to a banned player (Griefer). Appeal at bansync.example/appeal");
        }
    }

    @Test
    void apiDownQueuesTheJoinAndTheCachedBanStillKicks() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // The first sync must finish so the three bans are cached before the replacement
            // stops.
            s.await("Gesynchroniseerd: 3 actieve bans geladen.");
            s.api.stop();
            s.console("join Griefer 10.0.0.1", "join Alice 10.0.0.3");
            // With the API unreachable, Griefer is kicked from the cached ban.
            s.await("[kick Griefer] Je bent verbannen");
            s.await("[WG] Auto-kick Griefer (" + GRIEFER_UUID + ") via cache");
            // A flush while the API is still down keeps both for the next one.
            s.await("[WG] Retry queue flushed: 2 player(s) processed.");
            s.api.start();
            // After restart the next flush processes the same two players, so the flush message
            // appears twice; the 90-second wait spans three flush periods.
            StandIn.until(() -> s.count("flushed: 2 player(s)") == 2, "a second flush");
            // Alice reaches the replacement through that later flush.
            s.awaitSeen("Alice");
        }
    }

    @Test
    void refusedKeyDisablesTheApi() throws Exception {
        // The key is replaced by one the replacement refuses, so the API is disabled at startup.
        try (StandIn s = new StandIn(false, "api_key: wrong")) {
            s.await("[SEVERE] [WardenGuard] [WG] Ongeldige API-sleutel — controleer config.yml.");
            // status and ping are typed after the refusal to show how each reports the disabled
            // API.
            s.console("join Mod 127.0.0.9 pelteria.staff minecraft.command.ban", "join Griefer 10.0.0.1", "chat Mod /ban Griefer",
                    "wg status", "wg ping");
            s.await("[Mod] [WARDEN GUARD] Rapport kon niet worden aangemaakt — API uitgeschakeld.");
            s.await("[WG] reportBan overgeslagen — API uitgeschakeld door eerdere 401/403.");
            s.await("[console] API status: Uitgeschakeld");
            s.await("[console] [WARDEN GUARD] Verbinding mislukt — ongeldige API-sleutel (HTTP 401)");
            // No sync succeeded, so no ban is cached; no kick follows and the replacement records
            // no player.
            assertEquals(0, s.count("[kick Griefer]"));
            assertEquals(0, s.api.seen().size());
        }
    }
}
