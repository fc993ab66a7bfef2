// Stand-in for the Paper server API: the server console, which holds every permission as the real console does.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print("[console] " + Server.plain(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
