// Stand-in for the Paper server API: a command declared in a plugin.yml; the plugin itself runs and completes it until another executor or completer is set.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
        this.executor = owner;
    }

    public JavaPlugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owner : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        return c == null ? null : c.onTabComplete(sender, this, alias, args);
    }
}
