package org.bukkit.plugin;

import java.util.logging.Logger;

/** Stand-in for the Paper API (not the real one): a plug-in on the server. */
public interface Plugin {

    Logger getLogger();
}
