package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Paper API (not the real one): a player on the stand-in server, holding the
 * permissions given on its {@code join} line. What reaches it prints as {@code [<name>] text}.
 */
public class Player implements CommandSender {

    private final Server server;
    private final UUID uuid;
    private final String name;
    private final InetSocketAddress address;
    private final Set<String> permissions;

    public Player(Server server, UUID uuid, String name, InetSocketAddress address, Set<String> permissions) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
        this.address = address;
        this.permissions = permissions;
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public InetSocketAddress getAddress() { return address; }

    public boolean isOnline() { return server.getPlayer(uuid) == this; }

    @Override
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    public void sendMessage(Component message) { server.print("[" + name + "] " + plain(message)); }

    /** Prints the reason, then the player quits. */
    public void kick(Component reason) {
        server.print("[kick " + name + "] " + plain(reason));
        server.quit(this);
    }

    /** A component as its plain text, with the URLs that its parts open on a click after it. */
    private static String plain(Component component) {
        Set<String> urls = new LinkedHashSet<>();
        collectUrls(component, urls);
        String text = PlainTextComponentSerializer.plainText().serialize(component);
        return urls.isEmpty() ? text : text + " " + String.join(" ", urls);
    }

    private static void collectUrls(Component component, Set<String> urls) {
        if (component.clickEvent() != null) urls.add(component.clickEvent().value());
        component.children().forEach(child -> collectUrls(child, urls));
    }
}
