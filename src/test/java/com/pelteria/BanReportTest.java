/*
 * Drives a StandIn server with console lines and checks, through the reports the ban-list API
 * replacement records, which bans turn into reports and what staff see when reporting fails. Each
 * test opens its own StandIn in try-with-resources, so the server and the replacement stop even
 * when an assertion fails; the boolean argument decides whether a LiteBans plug-in is present.
 * Reports are sent off the main thread, so counts are polled with StandIn.until before they are
 * asserted.
 */
package com.pelteria;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Bans that staff hand out, by command or through LiteBans, reported to the ban-list API. */
class BanReportTest {

    @Test
    void banCommandsReportTheTarget() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // Mod holds the staff permission and the ban permission; Bob and Carol hold none.
            s.console("join Mod 127.0.0.9 pelteria.staff minecraft.command.ban", "join Bob 10.5.5.5",
                    "join Carol 10.5.5.6", "chat Mod /ban Bob griefen op spawn");
            StandIn.until(() -> s.api.reports().size() == 1, "the report of Bob");
            assertReport(s.api.reports().get(0), "Bob", "griefen op spawn");
            // The link ends in 1 because this is the first report the replacement has taken.
            s.await("[Mod] [WARDEN GUARD] [WARDEN GUARD] Dien je banrapport in: [OPEN] http://127.0.0.1:"
                    + s.api.port() + "/reports/1");

            // Carol may not ban, and there is no /tempban without LiteBans: neither bans anyone.
            s.console("chat Carol /ban Bob", "chat Mod /tempban Carol", "chat Mod /ban Nobody",
                    "chat Mod /BAN 10.5.5.6", "quit Bob", "chat Mod /ban bob x");
            // Three reports in all: the first for Bob, one for Carol from the upper-case /BAN
            // given her IP, and one for Bob after he quit, typed as "bob"; Carol's own /ban,
            // /tempban and /ban Nobody add none.
            StandIn.until(() -> s.api.reports().size() == 3, "the reports of Carol and Bob");
            assertReport(reportsOf(s, "Carol").get(0), "Carol", "No reason specified");
            // The report typed as "bob" is counted under "Bob", since reportsOf matches the name
            // case-sensitively.
            assertEquals(2, reportsOf(s, "Bob").size());
            // Without LiteBans no printed line names it.
            assertEquals(0, s.count("LiteBans"));
        }
    }

    @Test
    void liteBansEntriesAreReportedOnce() throws Exception {
        try (StandIn s = new StandIn(true)) {
            s.await("[INFO] [WardenGuard] [WG] LiteBans integratie actief (ban/tempban/ipban/tempipban).");
            s.console("join Mod 127.0.0.9 pelteria.staff litebans.ban litebans.tempban litebans.tempipban",
                    "join Bob 10.5.5.5", "join Dave 10.5.5.7", "join Carol 10.5.5.6",
                    "litebans ban Bob hacken", "chat Mod /ban Bob hacken",
                    "litebans mute Carol", "litebans kick Carol", "litebans warn Carol",
                    "litebans tempban Ghost ontduiking", "chat Mod /litebans:tempipban 10.5.5.6",
                    "chat Mod /tempban Dave");
            // Bob's /ban is passed over, as LiteBans reported him already; each report is sent on its own thread.
            StandIn.until(() -> Stream.of("Bob", "Ghost", "Carol", "Dave").noneMatch(name -> reportsOf(s, name).isEmpty()),
                    "the reports of Bob, Ghost, Carol and Dave");
            // Four reports: Bob's LiteBans ban, Ghost's tempban, Dave's /tempban, and one for
            // Carol, though four lines name her or her IP.
            assertEquals(4, s.api.reports().size());
            assertEquals(1, reportsOf(s, "Carol").size());
            assertReport(reportsOf(s, "Bob").get(0), "Bob", "hacken");
            // Ghost never joined; the entry still carries the name and reason given on the
            // litebans line.
            assertReport(reportsOf(s, "Ghost").get(0), "Ghost", "ontduiking");
        }
    }

    @Test
    void aDownApiIsToldToStaff() throws Exception {
        try (StandIn s = new StandIn(false)) {
            // The replacement is stopped before the ban, so the report request cannot succeed.
            s.api.stop();
            s.console("join Mod 127.0.0.9 pelteria.staff minecraft.command.ban", "join Bob 10.5.5.5", "chat Mod /ban Bob");
            s.await("[Mod] [WARDEN GUARD] Rapport kon niet worden aangemaakt. Controleer de console voor details.");
        }
    }

    /**
     * Streams under the list's own lock because report threads may add to it meanwhile; the
     * username must match exactly, case included.
     */
    private static List<JsonObject> reportsOf(StandIn s, String name) {
        synchronized (s.api.reports()) {
            return s.api.reports().stream().filter(r -> r.get("playerUsername").getAsString().equals(name)).toList();
        }
    }

    /**
     * Compares only the username and reason fields of a recorded report.
     */
    private static void assertReport(JsonObject report, String name, String reason) {
        assertEquals(name, report.get("playerUsername").getAsString());
        assertEquals(reason, report.get("reason").getAsString());
    }
}
