/*
 * Parses /wg arguments, checks the sender's permission for each subcommand and hands the work to
 * the current WardenCore. Console and other non-player senders are forwarded as a null UUID.
 * Target names resolve against online players first and then the shared RecentPlayerCache, so
 * someone who just quit can still be reported or checked. If neither knows the name, null is
 * forwarded along with the typed name. Tab completion suggests subcommands for the first argument,
 * and online plus recently quit names for the second argument of report and check.
 */
package com.pelteria.spigot.command;

import com.pelteria.core.WardenCore;
import com.pelteria.spigot.RecentPlayerCache;
import com.pelteria.spigot.PelteRiaPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the /wg subcommands and their tab completion. report and check require
 * pelteria.staff, and the other subcommands require pelteria.admin.
 */
public class WgCommand implements CommandExecutor, TabCompleter {

    private final PelteRiaPlugin plugin;
    private final RecentPlayerCache recentPlayers;

    public WgCommand(PelteRiaPlugin plugin, RecentPlayerCache recentPlayers) {
        this.plugin = plugin;
        this.recentPlayers = recentPlayers;
    }

    /** Always fetches current core — returns fresh instance after a reload(). */
    private WardenCore core() { return plugin.getWardenCore(); }

    /**
     * Resolves a player name to a UUID.
     * Online player → Bukkit.getPlayerExact().
     * Recently offline → name cache (30-minute window).
     */
    private UUID resolveUuid(String name) {
        // The cache lookup runs only when nobody with that name is online. It returns null for
        // names never recorded or already expired.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        return recentPlayers.lookup(name);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A null UUID is what SpigotAdapter.sendMessage treats as the console, so core replies to
        // non-player senders land there.
        UUID senderUuid = (sender instanceof Player p) ? p.getUniqueId() : null;

        // A bare /wg prints usage instead of failing.
        if (args.length == 0) {
            core().printUsage(senderUuid);
            return true;
        }

        // Subcommand matching ignores case; for example, /wg CHECK Steve takes the check branch.
        switch (args[0].toLowerCase()) {

            case "report" -> {
                // The permission is checked before the arguments, so an unauthorised sender gets
                // the configured no-permission text even when the player name is missing.
                if (!sender.hasPermission("pelteria.staff")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                if (args.length < 2) { sender.sendMessage("§cGebruik: /wg report <speler>"); return true; }
                String targetName = args[1];
                // May be null when the target is neither online nor in the recent cache; the typed
                // name is still passed along unchanged.
                UUID targetUuid = resolveUuid(targetName);
                core().handleReport(senderUuid, targetName, targetUuid);
            }
            case "check" -> {
                if (!sender.hasPermission("pelteria.staff")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                if (args.length < 2) { sender.sendMessage("§cGebruik: /wg check <speler>"); return true; }
                String targetName = args[1];
                UUID targetUuid = resolveUuid(targetName);
                core().handleCheck(senderUuid, targetName, targetUuid);
            }
            case "sync" -> {
                // sync, scan, status, ping and reload all require pelteria.admin and read no
                // further arguments.
                if (!sender.hasPermission("pelteria.admin")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                core().handleSync(senderUuid);
            }
            case "scan" -> {
                if (!sender.hasPermission("pelteria.admin")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                core().handleScan(senderUuid);
            }
            case "status" -> {
                if (!sender.hasPermission("pelteria.admin")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                core().handleStatus(senderUuid);
            }
            case "ping" -> {
                if (!sender.hasPermission("pelteria.admin")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                core().handlePing(senderUuid);
            }
            case "reload" -> {
                if (!sender.hasPermission("pelteria.admin")) {
                    sender.sendMessage("§c" + core().getConfig().noPermissionMessage); return true;
                }
                sender.sendMessage("§7[WARDEN GUARD] Config herladen...");
                // Runs synchronously before the next line; if reload throws, the success message
                // is never sent.
                plugin.reload();
                sender.sendMessage("§a[WARDEN GUARD] Config succesvol herladen.");
            }
            // Unknown subcommands print usage rather than returning false.
            default -> core().printUsage(senderUuid);
        }
        // Always returning true keeps Bukkit from printing the usage text declared in plugin.yml.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        if (args.length == 1) {
            // The typed fragment is lowercased before matching; for example, "S" or "s" both yield
            // sync, scan and status.
            List<String> subs = Arrays.asList("report", "check", "sync", "scan", "status", "ping", "reload");
            return subs.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }
        // Only report and check take a player name, so only their second argument gets name
        // suggestions.
        if (args.length == 2 && (args[0].equalsIgnoreCase("report") || args[0].equalsIgnoreCase("check"))) {
            // Recent names are stored lowercase while online names keep their case, so both are
            // compared in lowercase against the prefix. Calling recentNames also removes expired
            // entries from the cache.
            String prefix = args[1].toLowerCase();
            // Online players + recently offline players (quit within last 30 min)
            return Stream.concat(
                            Bukkit.getOnlinePlayers().stream().map(Player::getName),
                            recentPlayers.recentNames().stream()
                    )
                    .distinct()
                    .filter(n -> n.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }
        // An empty list rather than null, so Bukkit does not fall back to suggesting online player
        // names.
        return Collections.emptyList();
    }
}
