// Stand-in for the PlaceholderAPI plugin: fills in placeholders in a text, computed at each call.
package me.clip.placeholderapi;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** Replaces %server_online% with the number of players online. */
    public static String setPlaceholders(Player player, String text) {
        return text.replace("%server_online%", String.valueOf(Bukkit.getOnlinePlayers().size()));
    }
}
