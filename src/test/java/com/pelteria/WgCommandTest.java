/*
 * Exercises the /wg subcommands report, check, scan, status, sync, ping and reload against the
 * ban-list API replacement, from the console and from a staff player. Replies to the console print
 * as "[console]" lines and those to players as "[Name]" lines, which is what await matches; a
 * player's copy of a report link carries an [OPEN] marker, the console's the bare link. API
 * failures come from stopping the replacement or changing the key mid-test.
 */
package com.pelteria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The /wg subcommands, typed at the console and by staff, against the ban-list API replacement. */
class WgCommandTest {

    @Test
    void reportsOnlineAndRecentlyQuitPlayers() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // Report links carry the replacement's port and a report number counted from 1.
            String url = "http://127.0.0.1:" + s.api.port() + "/reports/";
            // A report made at the console is announced to online staff as well as to the console.
            s.console("join Mod 127.0.0.9 pelteria.staff", "join Bob 10.0.0.4", "wg report Bob");
            s.await("[Mod] [WARDEN GUARD] [WARDEN GUARD] Dien je banrapport in: [OPEN] " + url + "1");
            s.await("[console] [WARDEN GUARD] [WARDEN GUARD] Dien je banrapport in: " + url + "1");
            // A report made with /wg report carries this fixed reason.
            assertEquals("Handmatig rapport", s.api.reports().get(0).get("reason").getAsString());

            // Bob has quit and is named in lower case, yet is still reported as report 2; Nobody
            // never joined.
            s.console("quit Bob", "chat Mod /wg report bob", "wg report Nobody");
            s.await("[OPEN] " + url + "2");
            s.await("[console] [WARDEN GUARD] Speler 'Nobody' niet gevonden.");

            s.api.stop();
            // The replacement is down, so Mod's report fails and the count stays at two.
            s.console("chat Mod /wg report Mod");
            s.await("[Mod] [WARDEN GUARD] Rapport kon niet worden aangemaakt.");
            assertEquals(2, s.api.reports().size());
        }
    }

    @Test
    void checksTheCacheByUuidElseByName() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // The first sync must finish so that check can find bans in the cache.
            s.await("Gesynchroniseerd: 3 actieve bans geladen.");
            // Ghost never joined, so he is looked up by name; Alice is online, so she is looked up
            // by UUID and is not on the list.
            s.console("join Alice 10.0.0.3", "wg check Ghost", "wg check Alice");
            s.await("[console] [WARDEN GUARD] Ghost is VERBANNEN (Level 2): Ban-ontduiking");
            s.await("[console] [WARDEN GUARD] Alice staat niet op de Warden Guard banlijst.");
        }
    }

    @Test
    void syncsScansAndShowsStatus() throws Exception {
        try (StandIn s = new StandIn(false)) {
            s.await("Gesynchroniseerd: 3 actieve bans geladen.");
            s.console("wg scan", "wg status");
            s.await("[console] [WARDEN GUARD] Geen spelers online om te scannen.");
            s.await("[console] API URL: http://127.0.0.1:" + s.api.port());
            // Only the last four characters of the key show: "test-key" becomes "****-key".
            s.await("[console] API Sleutel: ****-key");
            s.await("[console] Bans geladen: 3");
            s.await("[console] API status: Actief");
            s.await("[console] Alt-detectie: Aan");
            // A sync has run, so status shows a time instead of "not yet".
            assertEquals(0, s.count("Laatste sync: Nog niet"));

            Files.writeString(s.bans, "{\"bans\":[]}");
            s.console("wg sync");
            // wg sync loads at once, without waiting for the timer.
            s.await("[console] [WARDEN GUARD] Banlijst gesynchroniseerd. 0 bans geladen.");

            // Both bypass, yet scan processes both and the replacement records each of them.
            s.console("join Alice 10.0.0.3 pelteria.bypass", "join Bob 10.0.0.4 pelteria.bypass", "wg scan");
            s.await("[console] [WARDEN GUARD] Scan gestart voor 2 speler(s)...");
            s.await("[console] [WARDEN GUARD] Scan klaar — 2/2 spelers verwerkt.");
            s.awaitSeen("Alice");
            s.awaitSeen("Bob");
        }
    }

    @Test
    void pingsAndReloadsTheConfig() throws Exception {
        // A one-second interval makes refused syncs appear quickly after the reload.
        try (StandIn s = new StandIn(false, "sync_interval_seconds: 1")) {
            s.console("wg ping");
            s.await("[console] [WARDEN GUARD] Verbinding OK (HTTP 200)");

            // bans.json sits in the temporary root, so the plug-in's config lies beside it under
            // plugins/WardenGuard.
            Path config = s.bans.resolveSibling("plugins/WardenGuard/config.yml");
            Files.writeString(config, Files.readString(config).replace(StandIn.KEY, "wrong"));
            s.console("wg reload");
            s.await("[console] [WARDEN GUARD] Config herladen...");
            s.await("[console] [WARDEN GUARD] Config succesvol herladen.");
            s.console("wg status", "wg ping");
            // The new key "wrong" shows as its last four characters, "rong".
            s.await("[console] API Sleutel: ****rong");
            s.await("[console] [WARDEN GUARD] Verbinding mislukt — ongeldige API-sleutel (HTTP 401)");
            // The new core's timer runs (and is refused); the old one, with the right key, is gone.
            s.await("syncBans overgeslagen");
            // Taken after the first refusal; if the count is unchanged after another refused sync,
            // no successful sync ran in between.
            long synced = s.count("Gesynchroniseerd");
            StandIn.until(() -> s.count("syncBans overgeslagen") >= 2, "a second refused sync");
            assertEquals(synced, s.count("Gesynchroniseerd"));
            // Joins and bans go through the new core too.
            s.console("join Mod 127.0.0.9 pelteria.staff minecraft.command.ban", "join Griefer 10.0.0.1",
                    "chat Mod /ban Griefer");
            // With the new core's API disabled, the ban report fails with this variant of the
            // message.
            s.await("[Mod] [WARDEN GUARD] Rapport kon niet worden aangemaakt — API uitgeschakeld.");
            assertEquals(0, s.count("[kick Griefer]"));

            s.api.stop();
            s.console("wg ping");
            // An unreachable API gives a different failure text from the refused key.
            s.await("[console] [WARDEN GUARD] Verbinding mislukt — API niet bereikbaar");
        }
    }
}
