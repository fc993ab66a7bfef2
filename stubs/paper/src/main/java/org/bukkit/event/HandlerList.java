// Stand-in for the Paper server API: removes every handler a listener registered with the running server.
package org.bukkit.event;

import org.bukkit.Bukkit;

public class HandlerList {
    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
