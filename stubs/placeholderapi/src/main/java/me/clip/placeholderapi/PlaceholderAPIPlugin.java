// Stand-in for the PlaceholderAPI plugin: its plugin class, so that the server lists it as enabled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
}
