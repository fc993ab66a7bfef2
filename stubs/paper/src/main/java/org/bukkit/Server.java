// Stand-in for the Paper server API: the server itself: worlds, players, plugins, commands and ticks, printing what happens to its console.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.Console;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File directory;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Console input = new Console(this);
    private final StringBuilder transcript = new StringBuilder();

    /** A server running in the given folder, with the world "world" loaded and no players. */
    public Server(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
        worlds.put("world", new World("world"));
    }

    /** Starts a server in the folder, loads the plugin jars or class folders given and lets one player join. */
    public static Server start(File directory, File... plugins) {
        Server server = new Server(directory);
        server.getPluginManager().loadPlugins(Arrays.asList(plugins));
        server.join("Steve");
        return server;
    }

    public static String plain(Component c) {
        return c == null ? "" : PlainTextComponentSerializer.plainText().serialize(c);
    }

    /** Prints what happened to an entity under its world's name. */
    public static void print(Entity entity, String what) {
        Bukkit.getServer().print("[" + entity.getWorld().getName() + "] " + entity.describe() + " " + what);
    }

    public synchronized void print(String line) {
        System.out.println(line);
        transcript.append(line).append('\n');
    }

    /** Everything the server has printed since it started. */
    public synchronized String transcript() {
        return transcript.toString();
    }

    /** Runs one console line and returns what the server printed meanwhile. */
    public synchronized String run(String line) {
        int from = transcript.length();
        input.handle(line);
        return transcript.substring(from);
    }

    public File getDirectory() {
        return directory;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public Player join(String name) {
        Player p = new Player(name);
        p.setup(org.bukkit.entity.EntityType.PLAYER, getWorld("world").getSpawnLocation());
        players.put(name.toLowerCase(Locale.ROOT), p);
        print(name + " joined the game");
        return p;
    }

    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ROOT));
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public World loadWorld(String name) {
        World loaded = getWorld(name);
        if (loaded != null) {
            print("World " + loaded.getName() + " is already loaded");
            return loaded;
        }
        World w = worlds.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new World(name));
        print("Loaded world " + w.getName());
        pluginManager.callEvent(new org.bukkit.event.world.WorldLoadEvent(w));
        return w;
    }

    public Entity getEntity(UUID id) {
        for (Player p : players.values()) if (p.getUniqueId().equals(id)) return p;
        for (World w : worlds.values()) {
            Entity e = w.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }

    public void registerCommand(PluginCommand command) {
        // Only the command's name is registered, and a later command with a taken name is dropped;
        // Bukkit also registers aliases and a plugin-prefixed label, keeping a clashing command
        // reachable.
        commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            cmd.getPlugin().getLogger().log(java.util.logging.Level.SEVERE,
                    "Unhandled exception executing command '" + words[0] + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** What the client would be offered for a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase(Locale.ROOT));
        // With no space after the command word, Bukkit offers matching command names, while this
        // stub returns an empty list.
        if (cmd == null || words.length < 2) return List.of();
        List<String> result = cmd.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (result != null) return result;
        String last = words[words.length - 1].toLowerCase(Locale.ROOT);
        return players.values().stream().map(Player::getName).filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
    }

    public int broadcast(Component message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size();
    }

    public boolean isStopped() {
        return input.isStopped();
    }

    public synchronized void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public void stop() {
        print("Stopping server");
        pluginManager.disablePlugins();
    }
}
