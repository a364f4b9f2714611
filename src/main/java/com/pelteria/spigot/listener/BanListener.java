/*
 * Detects player bans from two sources, typed ban commands and LiteBans entry events, resolves
 * each target to a UUID and name, and passes them to the current WardenCore's handlePlayerBan.
 * Join and quit handlers keep a lowercase-name cache so a target who recently left can still be
 * resolved. The LiteBans path marks each UUID it reports in recentlyReported for 40 ticks. The
 * command path waits 5 ticks and drops its report if that mark exists. The LiteBans path is active
 * only after tryRegisterLiteBans has been called.
 */
package com.pelteria.spigot.listener;

import com.pelteria.core.WardenCore;
import com.pelteria.spigot.PelteRiaPlugin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public class BanListener implements Listener {

    // Matches: /ban, /tempban, /ipban, /tempipban, /banip — without any plugin prefix
    // and: /litebans:ban, /advancedban:ipban, /banmanager:tempban, etc.
    // Groups: 1 = target (username or IP), 2 = optional reason
    private static final Pattern BAN_COMMAND = Pattern.compile(
        "^/(?:(?:litebans|advancedban|banmanager|lb|ab|bm)[:/ ]+)?(?:(?:temp)?(?:ip)?ban|banip)\\s+(\\S+)(?:\\s+(.+))?$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Entry types the LiteBans proxy treats as bans; an entry whose type is not in this set is
     * ignored.
     */
    private static final Set<String> LITEBANS_BAN_TYPES = ConcurrentHashMap.newKeySet();
    static {
        LITEBANS_BAN_TYPES.add("ban");
        LITEBANS_BAN_TYPES.add("tempban");
        LITEBANS_BAN_TYPES.add("ipban");
        LITEBANS_BAN_TYPES.add("tempipban");
    }

    private final Plugin plugin;
    /**
     * UUIDs just reported through markAndReport; the command path removes an entry when it finds
     * it, so each ban is reported once.
     */
    private final Set<UUID> recentlyReported = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by lowercased name, so the cache fallback in resolvePlayer ignores case.
     */
    private final Map<String, CachedPlayer> recentPlayersByName = new ConcurrentHashMap<>();

    private static final class CachedPlayer {
        final UUID uuid;
        final String name;
        CachedPlayer(UUID uuid, String name) { this.uuid = uuid; this.name = name; }
    }

    public BanListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Always fetches current core — returns fresh instance after a reload(). */
    private WardenCore core() { return PelteRiaPlugin.getInstance().getWardenCore(); }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        // Replaces any earlier entry under the same lowercase name, so a rejoin installs a new
        // instance that the pending quit removal will not match.
        recentPlayersByName.put(p.getName().toLowerCase(), new CachedPlayer(p.getUniqueId(), p.getName()));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        String key = p.getName().toLowerCase();
        // The delayed removal compares against this exact instance, so it removes nothing if the
        // name was re-cached after a rejoin.
        CachedPlayer cached = recentPlayersByName.get(key);
        // 30 min retention so name lookups work after disconnect; a rejoin's newer entry is kept
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
            () -> recentPlayersByName.remove(key, cached), 36000L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBanCommand(PlayerCommandPreprocessEvent event) {
        // For example, "/litebans:ban Steve griefing" matches with group 1 "Steve" and group 2
        // "griefing"; a bare "/ban" does not match because a target is required.
        Matcher m = BAN_COMMAND.matcher(event.getMessage());
        if (!m.matches()) return;
        // Only a ban command that exists and that the sender may run bans anyone
        Command command = Bukkit.getCommandMap().getCommand(event.getMessage().substring(1).split(" ")[0]);
        // The lookup key is the first word without its slash, such as "litebans:ban" or "tempban".
        if (command == null || !command.testPermissionSilent(event.getPlayer())) return;

        // The target may be a name or an IP; nothing is reported if it resolves to no online or
        // cached player.
        CachedPlayer resolved = resolvePlayer(m.group(1));
        if (resolved == null) return;

        UUID uuid = resolved.uuid;
        String name = resolved.name;
        String reason = m.group(2);

        // The 5-tick delay lets a LiteBans report for the same UUID land first; if it did, remove
        // both skips this report and clears the mark.
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> {
            if (recentlyReported.remove(uuid)) return;
            core().handlePlayerBan(uuid, name, reason);
        }, 5L);
    }

    // -------------------------------------------------------------------------
    // LiteBans API integration
    // -------------------------------------------------------------------------

    /**
     * Attempts to hook into LiteBans via its public API using reflection,
     * so there is no compile-time dependency on the LiteBans JAR.
     */
    public void tryRegisterLiteBans() {
        // Returns without logging when LiteBans is not loaded.
        if (Bukkit.getPluginManager().getPlugin("LiteBans") == null) return;

        Logger log = plugin.getLogger();
        try {
            Class<?> eventsClass     = Class.forName("litebans.api.Events");
            Class<?> listenerClass   = Class.forName("litebans.api.Events$Listener");
            Class<?> entryClass      = Class.forName("litebans.api.Entry");

            // get is static, so it is invoked with a null receiver.
            Object eventsInst = eventsClass.getMethod("get").invoke(null);

            Method mGetUuid   = entryClass.getMethod("getUuid");
            Method mGetName   = entryClass.getMethod("getName");
            Method mGetReason = entryClass.getMethod("getReason");
            Method mGetType   = entryClass.getMethod("getType");

            // The handler acts only on entryAdded calls that carry at least one argument and
            // returns null for every call.
            Object listener = Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class[]{ listenerClass },
                (proxy, method, args) -> {
                    if (!"entryAdded".equals(method.getName()) || args == null || args.length == 0) return null;
                    Object entry = args[0];

                    String type = (String) mGetType.invoke(entry);
                    if (!LITEBANS_BAN_TYPES.contains(type)) return null;

                    // This value is parsed as a UUID in resolveUuid; if that fails, it is looked
                    // up like a name or IP.
                    String uuidOrIp = (String) mGetUuid.invoke(entry);
                    String name     = (String) mGetName.invoke(entry);
                    String reason   = (String) mGetReason.invoke(entry);

                    UUID uuid = resolveUuid(uuidOrIp, name);
                    if (uuid == null) return null;

                    // Falls back to the raw UUID-or-IP string when the entry has no usable name.
                    String displayName = (name != null && !name.isEmpty()) ? name : uuidOrIp;
                    markAndReport(uuid, displayName, reason);
                    return null;
                }
            );

            // register is looked up on the runtime class of the events instance and takes the
            // listener interface as its parameter.
            eventsInst.getClass().getMethod("register", listenerClass).invoke(eventsInst, listener);
            log.info("[WG] LiteBans integratie actief (ban/tempban/ipban/tempipban).");

        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is caught first, so a missing API class logs this more
            // specific warning.
            log.warning("[WG] LiteBans gevonden maar API klasse niet beschikbaar: " + e.getMessage());
        } catch (Exception e) {
            log.warning("[WG] LiteBans integratie mislukt: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void markAndReport(UUID uuid, String name, String reason) {
        // The mark lasts 40 ticks, longer than the 5-tick delay on the command path, so a command
        // report for the same ban finds it and is dropped.
        recentlyReported.add(uuid);
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin,
            () -> recentlyReported.remove(uuid), 40L);
        core().handlePlayerBan(uuid, name, reason);
    }

    /**
     * A valid UUID string is returned directly. Otherwise the name is preferred over the raw
     * string, so an IP is only tried when the name is null; for example, an IP with name "Steve"
     * resolves through "Steve".
     */
    private UUID resolveUuid(String uuidOrIp, String name) {
        if (uuidOrIp != null) {
            try { return UUID.fromString(uuidOrIp); } catch (IllegalArgumentException ignored) {}
        }
        CachedPlayer cp = resolvePlayer(name != null ? name : uuidOrIp);
        return cp != null ? cp.uuid : null;
    }

    /**
     * Resolves a player either by username or by IP address.
     * For IPs: matches against currently online players.
     */
    private CachedPlayer resolvePlayer(String target) {
        // Lookup order: exact online name, then the address of an online player, then the
        // recent-players cache.
        if (target == null) return null;

        // By username
        Player byName = Bukkit.getPlayerExact(target);
        if (byName != null) return new CachedPlayer(byName.getUniqueId(), byName.getName());

        // By IP — check online players whose address matches
        for (Player online : Bukkit.getOnlinePlayers()) {
            InetSocketAddress addr = online.getAddress();
            if (addr != null) {
                // Compares the textual host address exactly, so the target must be written in the
                // same form to match.
                String ip = addr.getAddress().getHostAddress();
                // Only online players are checked by IP. A name that misses both online checks
                // falls through to the cache, whose entries are returned as stored.
                if (target.equals(ip)) {
                    return new CachedPlayer(online.getUniqueId(), online.getName());
                }
            }
        }

        // By username from the recent-players cache
        return recentPlayersByName.get(target.toLowerCase());
    }
}
