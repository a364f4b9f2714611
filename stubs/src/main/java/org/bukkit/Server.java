package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Paper server (not the real one), the program a user starts: it loads each jar
 * in {@code ./plugins}, enables it, reads console lines until {@code stop} (the README lists them),
 * then disables it. With {@code --litebans} it also has a plug-in named LiteBans, the LiteBans API
 * stand-in. Its ban commands only check the sender's permission. Colour codes are left out of what
 * it prints.
 */
public class Server {

    private static final Pattern COLOUR = Pattern.compile("§[0-9a-fk-or]");

    private final Path root;
    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(String message) { print("[console] " + message); }
    };

    /**
     * @param root     the folder that holds {@code plugins/}
     * @param liteBans whether the server has the LiteBans plug-in
     * @param out      where what the server prints goes
     */
    public Server(Path root, boolean liteBans, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        banCommand("ban", "minecraft.command.ban");
        if (liteBans) {
            Events.reset();
            pluginManager.addPlugin("LiteBans", () -> logger("LiteBans"));
            for (String type : List.of("ban", "tempban", "ipban", "tempipban")) {
                banCommand(type, "litebans." + type);
                banCommand("litebans:" + type, "litebans." + type);
            }
        }
    }

    /** A ban command that runs when the sender holds the permission; it bans nobody. */
    private void banCommand(String label, String permission) {
        PluginCommand command = new PluginCommand();
        command.setPermission(permission);
        command.setExecutor((sender, cmd, alias, args) -> true);
        commands.put(label, command);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(""), Arrays.asList(args).contains("--litebans"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
            if (!line.isBlank()) server.console(line);
        }
        server.stop();
    }

    /** Loads and enables every jar in {@code plugins/}. */
    public void start() throws Exception {
        Path folder = root.resolve("plugins");
        Files.createDirectories(folder);
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : jars) load(new URLClassLoader(new URL[]{jar.toUri().toURL()}, Server.class.getClassLoader()));
        }
    }

    /** Loads and enables the plug-in whose {@code plugin.yml} the class loader holds. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, root.resolve("plugins").resolve(name), logger(name));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of()))
                .keySet().forEach(label -> commands.put(label.toLowerCase(), new PluginCommand()));
        pluginManager.addPlugin(name, plugin);
        plugins.add(plugin);
        scheduler.runOnMainAndWait(plugin::onEnable);
    }

    /** Disables the plug-ins, then stops the scheduler. */
    public void stop() throws InterruptedException {
        print("[INFO] Stopping server");
        scheduler.runOnMainAndWait(() -> plugins.forEach(JavaPlugin::onDisable));
        scheduler.shutdown();
    }

    /** Runs one console line on the main thread and waits until it is done. */
    public void console(String line) throws InterruptedException {
        scheduler.runOnMainAndWait(() -> {
            try {
                handle(line.stripLeading());
            } catch (Exception e) {
                print("[ERROR] " + line + ": " + e);
            }
        });
    }

    private void handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words[1], words[2], Set.of(Arrays.copyOfRange(words, 3, words.length)));
            case "quit" -> quit(online(words[1]));
            case "chat" -> chat(online(words[1]), line.split("\\s+", 3)[2]);
            case "tab" -> tab(words[1].equals("console") ? console : online(words[1]), line.split(" ", 3)[2]);
            case "litebans" -> liteBans(line.split("\\s+", 4));
            default -> dispatch(console, line.strip());
        }
    }

    private void join(String name, String ip, Set<String> permissions) throws Exception {
        UUID uuid = offlineUuid(name);
        Player player = new Player(this, uuid, name, new InetSocketAddress(InetAddress.getByName(ip), 25565), permissions);
        players.put(uuid, player);
        print("[INFO] " + name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** The player's quit event fires, then the player is gone. */
    public void quit(Player player) {
        if (!player.isOnline()) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
        print("[INFO] " + player.getName() + " left the game");
    }

    private void chat(Player player, String text) {
        if (!text.startsWith("/")) {
            print("<" + player.getName() + "> " + text);
            return;
        }
        pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text));
        dispatch(player, text.substring(1));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.testPermissionSilent(sender)) {
            sender.sendMessage("You do not have permission to run this command.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Prints what the command's tab completer offers for the last word of the line. */
    private void tab(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        List<String> offers = command == null ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + String.join(", ", offers));
    }

    /** {@code litebans <type> <name> [reason]}: the LiteBans stand-in adds an entry. */
    private void liteBans(String[] words) {
        if (pluginManager.getPlugin("LiteBans") == null) {
            dispatch(console, String.join(" ", words));
            return;
        }
        Player player = getPlayerExact(words[2]);
        UUID uuid = player != null ? player.getUniqueId() : offlineUuid(words[2]);
        Events.get().fire(new Entry(uuid.toString(), words[2], words.length > 3 ? words[3] : null, words[1]));
    }

    /** The UUID of a player on a server in offline mode. */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private Player online(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Prints a line without its colour codes, and keeps it for {@link #output()}. */
    public void print(String line) {
        String plain = COLOUR.matcher(line).replaceAll("");
        output.add(plain);
        out.println(plain);
    }

    /** Everything printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    private Logger logger(String pluginName) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + pluginName + "] " + record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public CommandMap getCommandMap() { return this::getPluginCommand; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public Player getPlayer(UUID uuid) { return players.get(uuid); }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    public CommandSender getConsoleSender() { return console; }
}
