package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the Paper API (not the real one): a command that a plug-in's plugin.yml names, run
 * by the executor and completed by the tab completer that the plug-in sets.
 */
public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    /** Stand-in server only: runs the command for the sender. */
    public void execute(CommandSender sender, String label, String[] args) {
        executor.onCommand(sender, this, label, args);
    }

    /** Stand-in server only: what the tab completer offers, or nothing without one. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
