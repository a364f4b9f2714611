/*
 * Covers the plug-in's life cycle and its /wg front door: enabling with the default config, a
 * first sync that fails, the usage text, disabling, a periodic sync that follows the bans file,
 * permission refusals and tab completion. Server.load runs onEnable on the main thread and waits
 * for it, so lines printed during enable can be asserted at once, while sync results are polled.
 */
package com.pelteria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable and disable, the periodic sync, and what /wg answers before any subcommand runs. */
class StartTest {

    @Test
    void startsWithDefaultConfigAndAnswersWgWithUsage(@TempDir Path dir) throws Exception {
        // A bare Server with no prior config, so the plug-in writes its bundled default and keeps
        // the default API URL.
        Server server = new Server(dir, false, System.out);
        server.load(getClass().getClassLoader());
        // The written config.yml must equal the bundled resource exactly.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")),
                Files.readString(dir.resolve("plugins/WardenGuard/config.yml")));
        assertTrue(server.output().contains(
                "[INFO] [WardenGuard] Warden Guard ingeschakeld. API: https://bansync.example/api/v1"));

        // The first sync runs asynchronously, so the failure line is polled rather than asserted
        // directly.
        StandIn.until(() -> server.output().contains("[WARNING] [WardenGuard] [WG] /bans/sync failed: Connection refused"),
                "the failed first sync");
        server.console("wg");
        server.console("wg nonsense");
        // A bare /wg and an unknown subcommand each print the usage header, so it appears exactly
        // twice.
        assertEquals(2, server.output().stream().filter("[console] [WARDEN GUARD] Commands:"::equals).count());
        assertTrue(server.output().contains("[console]   /wg reload          - Herlaad config.yml"));

        // stop runs onDisable on the main thread and waits before shutting the scheduler, so the
        // disable line is already printed.
        server.stop();
        assertTrue(server.output().contains("[INFO] [WardenGuard] Warden Guard uitgeschakeld."));
    }

    @Test
    void periodicSyncFollowsTheBansFile() throws Exception {
        // A one-second interval lets the periodic sync pick up the file change quickly.
        try (StandIn s = new StandIn(false, "sync_interval_seconds: 1")) {
            s.await("[WG] Gesynchroniseerd: 3 actieve bans geladen.");
            // An empty ban array; the next periodic sync must then report zero bans.
            Files.writeString(s.bans, "{\"bans\":[]}");
            s.await("[WG] Gesynchroniseerd: 0 actieve bans geladen.");
        }
    }

    @Test
    void refusesWithoutPermissionAndCompletesNames() throws Exception {
        try (StandIn s = new StandIn(false)) {
            s.console("join Alice 127.0.0.5", "join Mod 127.0.0.9 pelteria.staff", "join Bob 127.0.0.6",
                    "quit Bob", "chat Alice /wg check Bob", "chat Mod /wg sync", "chat Mod /wg check",
                    "wg report", "tab console wg re", "tab Mod wg check ", "tab Mod wg check b", "tab Mod wg sync ");
            // Two refusals: Alice's /wg check, and Mod's /wg sync, since pelteria.staff alone does
            // not allow it; the console holds every permission.
            assertEquals(2, s.count("] [WARDEN GUARD] Je hebt geen toestemming voor dit commando."));
            assertTrue(s.server.output().contains("[Alice] [WARDEN GUARD] Je hebt geen toestemming voor dit commando."));
            assertTrue(s.server.output().contains("[Mod] Gebruik: /wg check <speler>"));
            assertTrue(s.server.output().contains("[console] Gebruik: /wg report <speler>"));
            // Four tab lines: "re" gives report and reload, "check " gives every name, "check b"
            // gives bob, and "sync " gives nothing.
            assertEquals(4, s.server.output().stream().filter(line -> line.startsWith("[tab]")).count());
            assertTrue(s.server.output().contains("[tab] report, reload"));
            // Bob, who quit, is offered as "bob".
            assertTrue(s.server.output().contains("[tab] bob"));
            // The trailing space leaves an empty last word; sync takes no argument, so the line
            // ends after the prefix.
            assertTrue(s.server.output().contains("[tab] "));
            assertTrue(s.server.output().stream().anyMatch(line -> line.startsWith("[tab] ")
                    && line.contains("Alice") && line.contains("Mod") && line.contains("bob")));
        }
    }
}
