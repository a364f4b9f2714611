package org.bukkit.command;

/** Stand-in for the Paper API (not the real one): a command, handed to its executor. */
public class Command {

    private String permission;

    /** Stand-in server only: the permission a sender needs to run it, or {@code null} for none. */
    public void setPermission(String permission) { this.permission = permission; }

    /** Whether the sender may run it, without telling the sender. */
    public boolean testPermissionSilent(CommandSender target) {
        return permission == null || target.hasPermission(permission);
    }
}
