package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the Paper API (not the real one): the base of a plug-in's main class. Its
 * {@code config.yml} lives in the data folder {@code plugins/<name>/}.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Stand-in server only: what the server hands a plug-in before enabling it. */
    public final void init(Server server, Path dataFolder, Logger logger) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {}

    public void onDisable() {}

    public Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    /** Copies the config.yml that the plug-in bundles into the data folder, unless one is there. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = FileConfiguration.load(dataFolder.resolve("config.yml")); }
}
