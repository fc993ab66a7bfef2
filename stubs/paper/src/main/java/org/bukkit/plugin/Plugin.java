// Stand-in for the Paper server API: what a plugin is to the server and to other API calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
