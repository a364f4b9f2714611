package com.pelteria;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;

import standin.BanListApi;

/**
 * Starts the ban-list API replacement on a free port with a copy of the sample bans file, then the
 * stand-in server with the plug-in from the test class path, its config.yml pointed at the
 * replacement.
 */
final class StandIn implements AutoCloseable {

    static final String KEY = "test-key";

    final Path bans;
    final BanListApi api;
    final Server server;

    /** @param config lines such as {@code kick_enabled: true} that replace those of the bundled config.yml */
    StandIn(boolean liteBans, String... config) throws Exception {
        Path dir = Files.createTempDirectory("wardenguard");
        bans = Files.copy(Path.of("stubs/bans.json"), dir.resolve("bans.json"));
        api = new BanListApi(0, KEY, bans);
        api.start();
        String yml = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("https://bansync.example/api/v1", "http://127.0.0.1:" + api.port())
                .replace("your_api_key_here", KEY);
        for (String line : config) {
            yml = yml.replaceAll("(?m)^(\\s*)" + line.substring(0, line.indexOf(':')) + ":.*$", "$1" + line);
        }
        Path dataFolder = Files.createDirectories(dir.resolve("plugins/WardenGuard"));
        Files.writeString(dataFolder.resolve("config.yml"), yml);
        server = new Server(dir, liteBans, System.out);
        server.load(StandIn.class.getClassLoader());
    }

    void console(String... lines) throws InterruptedException {
        for (String line : lines) server.console(line);
    }

    long count(String text) {
        return server.output().stream().filter(line -> line.contains(text)).count();
    }

    /** Waits for a printed line that contains the text. */
    void await(String text) throws InterruptedException {
        until(() -> count(text) > 0, "a line with: " + text);
    }

    /** Waits until the replacement has seen the player. */
    void awaitSeen(String name) throws InterruptedException {
        until(() -> api.seen().values().stream().anyMatch(p -> p.get("username").getAsString().equals(name)),
                "a sighting of " + name);
    }

    /** Polls the condition for up to 90 seconds (the retry queue is flushed every 30). */
    static void until(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.nanoTime() + 90_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("waited in vain for " + what);
            Thread.sleep(50);
        }
    }

    @Override
    public void close() throws Exception {
        server.stop();
        api.stop();
    }
}
