/*
 * Keeps named text holograms as TextDisplay entities, saves them in holos.yml and manages them
 * through the /holo command. loadData fills the holograms map from disk, and spawnAll then builds
 * fresh entities on each enable. Each editing command changes a HologramData, respawns it through
 * refreshHologram and rewrites the whole file with saveData. Clickable holograms get an
 * Interaction entity, and interactionToHolo maps that entity back to its hologram for onInteract.
 * AnimationManager loads frame lists from the animations folder and runs one repeating task per
 * animated hologram. A separate one-second task re-renders PlaceholderAPI text for holograms that
 * are not animated.
 */
package com.alradex;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin object acts as command executor, tab completer and event listener at once. Its maps
 * are changed only from commands, events and runTaskTimer tasks, all of which Bukkit runs on the
 * main server thread.
 */
public class Holographics extends JavaPlugin implements Listener, TabCompleter {

    /**
     * One shared MiniMessage parser turns every chat message and display text into components.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Minimum gap between two action runs for the same player on the same hologram. For example, a
     * second click 300 ms after the first is dropped, while one 500 ms later runs.
     */
    private static final long      COOLDOWN_MS      = 500L;
    /**
     * msg puts this before status replies; the list, info and help headers are sent without it.
     */
    private static final String    PREFIX           =
            "<dark_gray>[<gradient:gold:yellow>EliteHolo</gradient>]</dark_gray> ";

    // ── Permissions ───────────────────────────────────────────────────────
    private static final String PERM_USE       = "elite.holo.use";
    private static final String PERM_CREATE    = "elite.holo.create";
    private static final String PERM_DELETE    = "elite.holo.delete";
    private static final String PERM_EDIT      = "elite.holo.edit";
    private static final String PERM_MOVE      = "elite.holo.move";
    private static final String PERM_RELOAD    = "elite.holo.reload";
    /**
     * Checked only in cmdAddAction, and only for CONSOLE actions, on top of PERM_EDIT.
     */
    private static final String PERM_CONSOLE   = "elite.holo.console";

    /**
     * Used only for tab completion. addaction parses the type with ActionType.valueOf, so these
     * strings have to match the enum names.
     */
    private static final List<String> ACTION_TYPES  =
            List.of("COMMAND", "CONSOLE", "MESSAGE", "BROADCAST");
    /**
     * Offered for the first argument only. Aliases that onCommand accepts, such as remove,
     * setline, delline and tp, are not suggested.
     */
    private static final List<String> SUBCOMMANDS   =
            List.of("create", "delete", "edit", "addline", "removeline",
                    "insertline", "placeatme", "move", "list", "info",
                    "near", "reload", "static", "bg", "bgc",
                    "interactive", "addaction", "removeaction", "actions", "clearactions",
                    "createanim", "setanim", "removeanim", "listanim", "newanim",
                    "papi");

    /**
     * Keyed by the lower-cased name; insertion order drives the order of list output and of the
     * saved file. A loaded hologram's own name field keeps the case of its YAML key, so it can
     * differ from its map key.
     */
    private final Map<String, HologramData> holograms        = new LinkedHashMap<>();
    /**
     * Maps an Interaction entity UUID to holo.name. spawnInteraction fills it, despawnHologram
     * removes single entries and loadData clears it completely.
     */
    private final Map<UUID, String>          interactionToHolo = new HashMap<>();
    /**
     * Stores the last action run time in milliseconds under the key "playerUUID:holoName".
     */
    private final Map<String, Long>          clickCooldowns    = new HashMap<>();

    /**
     * Written into the persistent data container of every spawned display and interaction entity,
     * with the hologram name as the value.
     */
    private NamespacedKey holoNameKey;
    private NamespacedKey holoLineKey;
    /**
     * Only a path; the file may not exist yet, and loadData treats that as no holograms.
     */
    private File          dataFile;
    /**
     * Created in onEnable before any hologram spawns, because spawnHologram reads animation frames
     * from it.
     */
    private AnimationManager animationManager;
    /**
     * Set once in onEnable; cmdReload does not re-check it. It decides whether parsePapi calls
     * PlaceholderAPI at all.
     */
    private boolean       papiEnabled       = false;
    /**
     * Stays null when PlaceholderAPI is absent, so both cancel sites check for null first.
     */
    private BukkitTask    papiRefreshTask   = null;

    // ══════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public void onEnable() {
        // Created before spawnAll, because every spawned entity is tagged with holoNameKey.
        holoNameKey = new NamespacedKey(this, "holo_name");
        holoLineKey = new NamespacedKey(this, "holo_line");

        // AnimationManager makes its own animations subfolder as well.
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        dataFile         = new File(getDataFolder(), "holos.yml");

        // Detect PlaceholderAPI
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            papiEnabled = true;
            getLogger().info("PlaceholderAPI hooked — placeholder support active.");
        } else {
            getLogger().info("PlaceholderAPI not found — placeholders disabled.");
        }

        // Animations must be loaded before spawnAll, because spawnHologram shows the first frame
        // and starts the animation task.
        animationManager = new AnimationManager(getDataFolder());
        animationManager.loadAnimations();

        PluginCommand cmd = getCommand("holo");
        // getCommand returns null when plugin.yml does not declare "holo"; the plugin then runs
        // with no command.
        if (cmd != null) { cmd.setExecutor(this); cmd.setTabCompleter(this); }

        getServer().getPluginManager().registerEvents(this, this);
        // Data is loaded, then spawned, and only then does the refresh task start, so the task
        // never runs over a half-built map.
        loadData();
        spawnAll();
        startPapiRefreshTask();

        getLogger().info("EliteHolographics enabled — " + holograms.size()
                + " hologram(s), " + animationManager.getAnimationCount() + " animation(s).");
    }

    @Override
    public void onDisable() {
        // The refresh task is cancelled first, then the animation tasks, so no scheduled code
        // writes text to displays that despawnAll is removing.
        if (papiRefreshTask != null) papiRefreshTask.cancel();
        animationManager.stopAll();
        despawnAll();
        getLogger().info("EliteHolographics disabled.");
    }

    // ══════════════════════════════════════════════════════════════════════
    // PlaceholderAPI — isolated in nested class
    // ══════════════════════════════════════════════════════════════════════

    private static class PapiHook {
        /**
         * Passing a null player resolves placeholders without any player context, so every viewer
         * sees the same value. Keeping the PlaceholderAPI reference in this nested class means the
         * JVM loads that class only when parse is first called.
         */
        static String parse(String text) {
            return PlaceholderAPI.setPlaceholders(null, text);
        }
    }

    /** Parses PAPI placeholders if the plugin is loaded; returns text unchanged otherwise. */
    private String parsePapi(String text) {
        // When PlaceholderAPI is absent, the text is returned without touching PapiHook, so its
        // class is never loaded.
        if (!papiEnabled) return text;
        return PapiHook.parse(text);
    }

    /** Starts a 20-tick repeating task that refreshes PAPI holograms. */
    private void startPapiRefreshTask() {
        if (!papiEnabled) return;
        // The first run comes after a 20-tick delay, then every 20 ticks, which is about one
        // second at the normal 20 ticks per second.
        papiRefreshTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (HologramData holo : holograms.values()) {
                if (holo.animationName != null) continue; // animation handles its own updates
                if (!holo.papiRefresh) continue;
                // A hologram with papiRefresh on and no animation gets its stored lines re-parsed
                // and re-rendered on every run.
                liveUpdateText(holo);
            }
        }, 20L, 20L);
    }

    /** Re-reads entity → parses text → calls entity.text(). */
    private void liveUpdateText(HologramData holo) {
        // Only the first UUID is treated as the text display. If that entity is unloaded or gone,
        // the update is skipped without error.
        if (holo.entityUUIDs.isEmpty()) return;
        Entity e = Bukkit.getEntity(holo.entityUUIDs.get(0));
        if (!(e instanceof TextDisplay td)) return;
        // Lines are joined with newlines and parsed as one MiniMessage string, so a tag left open
        // on one line still applies to the following lines.
        String text = holo.lines.stream()
                .map(this::parsePapi)
                .collect(Collectors.joining("\n"));
        td.text(MM.deserialize(text));
    }

    // ══════════════════════════════════════════════════════════════════════
    // Global Holograms — listeners
    // ══════════════════════════════════════════════════════════════════════

    /**
     * When a world loads, respawn any holos that belong to that world.
     */
    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        String worldName = event.getWorld().getName();
        for (HologramData holo : holograms.values()) {
            // A hologram whose display the chunk-load handler already respawned is kept as it is.
            if (holo.world.equalsIgnoreCase(worldName) && displayMissing(holo)) {
                // Old UUIDs are cleared before respawning. spawnHologram appends a new UUID, and
                // index 0 has to point at the new display.
                holo.entityUUIDs.clear();
                holo.interactionUUID = null;
                spawnHologram(holo);
            }
        }
    }

    /**
     * When a chunk loads, respawn holos whose position falls inside that
     * chunk but whose entity is missing.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        // Freshly generated chunks are skipped; only chunks loaded from disk are checked against
        // the holograms.
        if (event.isNewChunk()) return;
        int cx = event.getChunk().getX(), cz = event.getChunk().getZ();
        String worldName = event.getWorld().getName();
        for (HologramData holo : holograms.values()) {
            if (!holo.world.equalsIgnoreCase(worldName)) continue;
            // Flooring and then shifting right by 4 divides by 16 toward negative infinity. For
            // example, x = 33.7 gives 33 >> 4 = 2, and x = -0.5 gives -1 >> 4 = -1.
            int holoChunkX = (int) Math.floor(holo.x) >> 4;
            int holoChunkZ = (int) Math.floor(holo.z) >> 4;
            if (holoChunkX != cx || holoChunkZ != cz) continue;
            // A display is non-persistent, so it is not saved with its chunk; after the chunk
            // reloads, Bukkit.getEntity returns null and the hologram is rebuilt. A display that
            // is still loaded is left alone, so no duplicate is made.
            if (displayMissing(holo)) {
                holo.entityUUIDs.clear();
                holo.interactionUUID = null;
                spawnHologram(holo);
            }
        }
    }

    /**
     * Looks only at the first display UUID. Whether the interaction entity exists is not checked.
     */
    private boolean displayMissing(HologramData holo) {
        return holo.entityUUIDs.isEmpty() || Bukkit.getEntity(holo.entityUUIDs.get(0)) == null;
    }

    @EventHandler
    public void onInteract(PlayerInteractEntityEvent event) {
        // The event fires once for each hand. Ignoring the off hand stops the actions from running
        // twice per click.
        if (event.getHand() != EquipmentSlot.HAND) return;
        // Only Interaction entities lead to actions; right-clicking the TextDisplay itself does
        // nothing here.
        if (!(event.getRightClicked() instanceof Interaction)) return;

        String holoName = interactionToHolo.get(event.getRightClicked().getUniqueId());
        if (holoName == null) return;
        // Lower-cased because interactionToHolo stores holo.name, which can keep the case of the
        // YAML key.
        HologramData holo = holograms.get(holoName.toLowerCase());
        // Also stops when the hologram has since been deleted, switched off or emptied of actions.
        if (holo == null || !holo.interactive || holo.actions.isEmpty()) return;

        // The click is cancelled before the cooldown check, so clicks dropped by the cooldown are
        // cancelled too.
        event.setCancelled(true);

        Player player = event.getPlayer();
        // The key combines player and hologram, so each hologram has its own cooldown for each
        // player.
        String key = player.getUniqueId() + ":" + holoName;
        long now = System.currentTimeMillis();
        // An unseen key defaults to 0, so a player's first click always passes the check.
        if (now - clickCooldowns.getOrDefault(key, 0L) < COOLDOWN_MS) return;
        clickCooldowns.put(key, now);

        // Actions run in list order. Each one gets the literal "{player}" replaced by the
        // clicker's name before use.
        for (ClickAction action : holo.actions) {
            String value = action.value().replace("{player}", player.getName());
            switch (action.type()) {
                case COMMAND ->
                        player.performCommand(value);
                case CONSOLE ->
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), value);
                case MESSAGE ->
                        player.sendMessage(MM.deserialize(value));
                case BROADCAST ->
                        Bukkit.broadcast(MM.deserialize(value));
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Data — load / save
    // ══════════════════════════════════════════════════════════════════════

    private void loadData() {
        // Both maps are emptied first, so entries removed from the file do not survive a reload.
        // Callers despawn the old entities beforehand, because their UUIDs are lost here.
        holograms.clear();
        interactionToHolo.clear();
        // A missing file simply leaves the plugin with no holograms.
        if (!dataFile.exists()) return;

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(dataFile);
        ConfigurationSection section = yaml.getConfigurationSection("holos");
        if (section == null) return;

        // Only top-level keys under "holos" are read; each one is a hologram name.
        for (String name : section.getKeys(false)) {
            ConfigurationSection sub = section.getConfigurationSection(name);
            if (sub == null) continue;

            // A missing world falls back to "world". Missing coordinates read as 0.
            String world  = sub.getString("world", "world");
            double x = sub.getDouble("x"), y = sub.getDouble("y"), z = sub.getDouble("z");
            List<String> lines = sub.getStringList("lines");
            // allow empty lines list for animated holograms
            if (lines.isEmpty() && sub.getString("animation") == null) {
                lines.add("<white>" + name + "</white>");
            }

            // The constructor copies the lines into a list of its own.
            HologramData holo = new HologramData(name, world, x, y, z, lines);
            holo.isStatic           = sub.getBoolean("isStatic", false);
            holo.yaw                = (float) sub.getDouble("yaw", 0.0);
            holo.showBackground     = sub.getBoolean("showBackground", true);
            holo.papiRefresh        = sub.getBoolean("papiRefresh", false);
            holo.animationName      = sub.getString("animation", null);

            String hex = sub.getString("bgColor");
            // Only values starting with "#" are considered. Other strings are ignored and the
            // default background stays.
            if (hex != null && hex.startsWith("#")) {
                try {
                    // The hex value is read as a 24-bit RGB value, so "#FF6600" becomes 0xFF6600.
                    // A value that is not hex or does not fit in 24 bits is ignored, and the
                    // hologram keeps its default background.
                    int rgb = Integer.parseInt(hex.substring(1), 16);
                    holo.backgroundColor = Color.fromRGB(rgb);
                } catch (IllegalArgumentException ignored) {}
            }

            holo.interactive = sub.getBoolean("interactive", false);

            // Each entry is stored as "TYPE:value" and split at the first colon, so "CONSOLE:say
            // a:b" gives type CONSOLE and value "say a:b".
            List<String> rawActions = sub.getStringList("actions");
            for (String raw : rawActions) {
                int colon = raw.indexOf(':');
                // Skips entries with no colon and entries whose type part is empty, such as
                // ":hello".
                if (colon < 1) continue;
                try {
                    // The type is matched case-insensitively. An unknown type makes valueOf throw,
                    // and that entry is dropped.
                    ActionType type = ActionType.valueOf(raw.substring(0, colon).toUpperCase());
                    holo.actions.add(new ClickAction(type, raw.substring(colon + 1)));
                } catch (IllegalArgumentException ignored) {}
            }

            // The map key is lower-cased, but holo.name keeps the YAML key exactly as written.
            holograms.put(name.toLowerCase(), holo);
        }
    }

    /**
     * Rebuilds the whole file from the map on every call, so a hologram missing from the map
     * vanishes from disk. Every command that changes a hologram calls it.
     */
    private void saveData() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (HologramData holo : holograms.values()) {
            // The name becomes part of a dotted YAML path, which is why create rejects names that
            // contain dots.
            String p = "holos." + holo.name;
            yaml.set(p + ".world",          holo.world);
            yaml.set(p + ".x",              holo.x);
            yaml.set(p + ".y",              holo.y);
            yaml.set(p + ".z",              holo.z);
            // Setting null drops the key. An animated hologram with no lines therefore saves no
            // "lines" entry, and loadData does not add a fallback line because "animation" is set.
            yaml.set(p + ".lines",          holo.lines.isEmpty() ? null : holo.lines);
            yaml.set(p + ".isStatic",       holo.isStatic);
            // Saved as a double; loadData casts it back to float.
            yaml.set(p + ".yaw",            (double) holo.yaw);
            yaml.set(p + ".showBackground", holo.showBackground);
            yaml.set(p + ".papiRefresh",    holo.papiRefresh);
            yaml.set(p + ".animation",      holo.animationName); // null = not set
            yaml.set(p + ".interactive",    holo.interactive);

            if (holo.backgroundColor != null) {
                // Each channel is written as two uppercase hex digits. For example, red 255, green
                // 102, blue 0 gives "#FF6600", which loadData parses back into the same colour.
                yaml.set(p + ".bgColor", String.format("#%02X%02X%02X",
                        holo.backgroundColor.getRed(),
                        holo.backgroundColor.getGreen(),
                        holo.backgroundColor.getBlue()));
            } else {
                yaml.set(p + ".bgColor", null);
            }

            List<String> actionStrs = holo.actions.stream()
                    .map(a -> a.type().name() + ":" + a.value())
                    .collect(Collectors.toList());
            yaml.set(p + ".actions", actionStrs.isEmpty() ? null : actionStrs);
        }
        try {
            // If writing fails, the error is logged and the in-memory holograms are kept; the
            // command sender is not told.
            yaml.save(dataFile);
        } catch (IOException ex) {
            getLogger().log(Level.SEVERE, "Failed to save holos.yml", ex);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Spawn / despawn
    // ══════════════════════════════════════════════════════════════════════

    private void spawnAll() { holograms.values().forEach(this::spawnHologram); }
    /**
     * Removes every hologram's entities and stops their animations, but keeps the records in the
     * map.
     */
    private void despawnAll() { holograms.values().forEach(this::despawnHologram); }

    /**
     * Adds one TextDisplay UUID to entityUUIDs each time it runs, without removing older ones.
     * Callers therefore clear the list first, either through despawnHologram or in the load
     * handlers, to keep the new display at index 0.
     */
    private void spawnHologram(HologramData holo) {
        World world = Bukkit.getWorld(holo.world);
        // Nothing is spawned while the world is unloaded; onWorldLoad spawns the hologram when the
        // world appears.
        if (world == null) {
            getLogger().warning("World '" + holo.world + "' not loaded — '" + holo.name
                    + "' will spawn when the world loads.");
            return;
        }

        // Determine text to spawn with — use first animation frame or stored lines
        String joinedText;
        // An animated hologram starts out showing its first frame, so it has visible text before
        // the animation task first runs.
        if (holo.animationName != null) {
            AnimationData anim = animationManager.getAnimation(holo.animationName);
            if (anim != null && !anim.frames().isEmpty()) {
                joinedText = anim.frames().get(0).stream()
                        .map(this::parsePapi)
                        .collect(Collectors.joining("\n"));
            } else {
                getLogger().warning("Animation '" + holo.animationName
                        + "' not found for '" + holo.name + "' — using stored lines.");
                // If the animation is missing and there are no stored lines, the bare hologram
                // name is shown, without placeholder parsing.
                joinedText = holo.lines.isEmpty() ? holo.name
                        : holo.lines.stream().map(this::parsePapi)
                        .collect(Collectors.joining("\n"));
            }
        } else {
            joinedText = holo.lines.stream()
                    .map(this::parsePapi)
                    .collect(Collectors.joining("\n"));
        }

        Location loc = new Location(world, holo.x, holo.y, holo.z);
        // Pitch is forced to 0 so a static panel stands upright.
        if (holo.isStatic) {
            loc.setYaw(holo.yaw);
            loc.setPitch(0f);
        }

        // The consumer sets up the entity before it is added to the world, so players never see it
        // with default settings.
        TextDisplay td = world.spawn(loc, TextDisplay.class, entity -> {
            entity.text(MM.deserialize(joinedText));

            if (holo.isStatic) {
                // FIXED keeps the panel at the stored yaw, while CENTER turns it to face each
                // viewer.
                entity.setBillboard(Display.Billboard.FIXED);
                entity.setRotation(holo.yaw, 0f);
            } else {
                entity.setBillboard(Display.Billboard.CENTER);
            }

            // Three cases: with the background off, a fully transparent ARGB colour is used; with
            // a custom colour, that colour is used; otherwise the client's default background is
            // shown.
            if (!holo.showBackground) {
                entity.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            } else if (holo.backgroundColor != null) {
                entity.setBackgroundColor(holo.backgroundColor);
            } else {
                entity.setDefaultBackground(true);
            }

            entity.setShadowed(true);
            entity.setGravity(false);
            // Non-persistent, so the display is not saved with the chunk. The plugin rebuilds it
            // from holos.yml on enable, on world load and on chunk load.
            entity.setPersistent(false);
            entity.setAlignment(TextDisplay.TextAlignment.CENTER);
            entity.setViewRange(0.65f);
            entity.setLineWidth(1000);
            // Tags the display with the hologram name so it can be linked back to its record.
            entity.getPersistentDataContainer()
                    .set(holoNameKey, PersistentDataType.STRING, holo.name);
        });
        // The new display's UUID is recorded so later refresh, animation and removal code can find
        // the entity.
        holo.entityUUIDs.add(td.getUniqueId());

        // An interaction is created only when clicks would do something, meaning the hologram is
        // interactive and has at least one action.
        if (holo.interactive && !holo.actions.isEmpty()) spawnInteraction(holo, world);

        // Start animation task if one is configured
        if (holo.animationName != null) animationManager.startAnimation(holo);
    }

    /**
     * Sized from the stored line count. For example, 3 lines give a height of 3 × 0.28 + 0.15 =
     * 0.99, and the base at y − 0.495 puts the box's middle at the hologram's y. Animated
     * holograms with no stored lines get a height of 0.15.
     */
    private void spawnInteraction(HologramData holo, World world) {
        float totalHeight = holo.lines.size() * 0.28f + 0.15f;
        double spawnY = holo.y - (totalHeight / 2.0);

        Location loc = new Location(world, holo.x, spawnY, holo.z);
        Interaction ie = world.spawn(loc, Interaction.class, entity -> {
            // The click box is one block wide around the hologram's x and z.
            entity.setInteractionWidth(1.0f);
            entity.setInteractionHeight(totalHeight);
            entity.setResponsive(true);
            entity.setGravity(false);
            entity.setPersistent(false);
            entity.getPersistentDataContainer()
                    .set(holoNameKey, PersistentDataType.STRING, holo.name);
        });
        // Stored on the record and in the reverse map, so despawnHologram can remove the entity
        // and onInteract can find the hologram.
        holo.interactionUUID = ie.getUniqueId();
        interactionToHolo.put(ie.getUniqueId(), holo.name);
    }

    /**
     * The animation is stopped first so its task cannot write to a display being removed. After
     * this call the record holds no entity UUIDs and no interaction.
     */
    private void despawnHologram(HologramData holo) {
        animationManager.stopAnimation(holo.name);
        for (UUID uuid : holo.entityUUIDs) {
            Entity e = Bukkit.getEntity(uuid);
            if (e != null) e.remove();
        }
        holo.entityUUIDs.clear();

        if (holo.interactionUUID != null) {
            Entity e = Bukkit.getEntity(holo.interactionUUID);
            if (e != null) e.remove();
            // The mapping is removed even when the entity could not be found, so clicks on a
            // leftover entity lead nowhere.
            interactionToHolo.remove(holo.interactionUUID);
            holo.interactionUUID = null;
        }
    }

    /**
     * Used after any visible change. A full respawn also restarts the animation from frame 0 and
     * rebuilds the interaction to match the current actions.
     */
    private void refreshHologram(HologramData holo) {
        despawnHologram(holo);
        spawnHologram(holo);
    }

    // ══════════════════════════════════════════════════════════════════════
    // Command dispatch
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        // Returning false for other commands leaves them to Bukkit.
        if (!command.getName().equalsIgnoreCase("holo")) return false;
        // A bare /holo shows the help list.
        if (args.length == 0) { sendHelp(sender); return true; }

        // Subcommands are matched in lower case, and aliases share the same handler.
        switch (args[0].toLowerCase()) {
            case "create"                        -> cmdCreate(sender, args);
            case "delete",   "remove"            -> cmdDelete(sender, args);
            case "edit",     "setline"           -> cmdEdit(sender, args);
            case "addline"                       -> cmdAddLine(sender, args);
            case "removeline","delline"          -> cmdRemoveLine(sender, args);
            case "insertline"                    -> cmdInsertLine(sender, args);
            case "placeatme","tp"                -> cmdPlaceAtMe(sender, args);
            case "move"                          -> cmdMove(sender, args);
            case "list"                          -> cmdList(sender);
            case "info"                          -> cmdInfo(sender, args);
            case "near"                          -> cmdNear(sender, args);
            case "reload"                        -> cmdReload(sender);
            case "static"                        -> cmdStatic(sender, args);
            case "bg"                            -> cmdBg(sender, args);
            case "bgc"                           -> cmdBgc(sender, args);
            case "interactive"                   -> cmdInteractive(sender, args);
            case "addaction"                     -> cmdAddAction(sender, args);
            case "removeaction"                  -> cmdRemoveAction(sender, args);
            case "actions"                       -> cmdActions(sender, args);
            case "clearactions"                  -> cmdClearActions(sender, args);
            case "createanim"                    -> cmdCreateAnim(sender, args);
            case "setanim"                       -> cmdSetAnim(sender, args);
            case "removeanim"                    -> cmdRemoveAnim(sender, args);
            case "listanim"                      -> cmdListAnim(sender);
            case "newanim"                       -> cmdNewAnim(sender, args);
            case "papi"                          -> cmdPapi(sender, args);
            default                              -> sendHelp(sender);
        }
        // Returns true even for unknown subcommands, because help has already been shown; Bukkit
        // therefore never prints the plugin.yml usage text.
        return true;
    }

    // ── Animation commands ────────────────────────────────────────────────

    /**
     * /holo createanim <hologramName> <animationName>
     * Creates a new hologram at your location and assigns an animation.
     */
    private void cmdCreateAnim(CommandSender sender, String[] args) {
        // The permission is checked before the player-only check, so console senders without
        // permission get the permission message.
        if (!sender.hasPermission(PERM_CREATE)) { noPerms(sender); return; }
        if (!(sender instanceof Player player)) { playerOnly(sender); return; }

        if (args.length < 3) { usage(sender, "/holo createanim <name> <animation>"); return; }
        // Both names are lower-cased, matching the hologram map keys and the animation file names.
        String name     = args[1].toLowerCase();
        String animName = args[2].toLowerCase();

        if (holograms.containsKey(name)) {
            msg(sender, "<red>A hologram named <white>'" + name + "'</white> already exists.");
            return;
        }
        // A dot would split the name into nested keys in holos.yml.
        if (name.contains(".")) { msg(sender, "<red>Hologram names cannot contain dots."); return; }
        // The animation is checked before anything is created, so a bad animation name leaves no
        // half-made hologram behind.
        if (animationManager.getAnimation(animName) == null) {
            msg(sender, "<red>Animation <white>'" + animName
                    + "'</white> not found. Use <yellow>/holo listanim</yellow>.");
            return;
        }

        // Placed 1.5 blocks above the player's feet, the same offset create and placeatme use.
        Location loc = player.getLocation().add(0, 1.5, 0);
        // Starts with no stored lines; spawnHologram fills the display from the animation's first
        // frame.
        HologramData holo = new HologramData(
                name, loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), new ArrayList<>());
        holo.animationName = animName;
        // Order matters: the record goes into the map, then the entities spawn, then the file is
        // saved.
        holograms.put(name, holo);
        spawnHologram(holo);
        saveData();

        msg(sender, "<green>Created animated hologram <white>'" + name
                + "'</white> using animation <yellow>'" + animName + "'</yellow>.");
    }

    /**
     * /holo setanim <name> <animation>
     * Assigns (or replaces) an animation on an existing hologram.
     */
    private void cmdSetAnim(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo setanim <name> <animation>"); return; }

        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // Lower-cased, because animation names come from lower-cased file names.
        String animName = args[2].toLowerCase();
        if (animationManager.getAnimation(animName) == null) {
            msg(sender, "<red>Animation <white>'" + animName
                    + "'</white> not found. Use <yellow>/holo listanim</yellow>.");
            return;
        }

        // Stored lines are left as they are, so removing the animation later shows them again.
        holo.animationName = animName;
        // Respawning starts the new animation task from frame 0 and cancels the old one.
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Animation for <white>'" + holo.name
                + "'</white> set to <yellow>'" + animName + "'</yellow>.");
    }

    /**
     * /holo removeanim <name>
     * Removes an animation and reverts to showing stored lines.
     */
    private void cmdRemoveAnim(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo removeanim <name>"); return; }

        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // Holograms without an animation are reported and left unchanged.
        if (holo.animationName == null) {
            msg(sender, "<yellow><white>'" + holo.name + "'</white> is not animated.");
            return;
        }

        // Ensure lines are populated before removing the animation
        if (holo.lines.isEmpty()) {
            // An animated hologram made with createanim has no lines, so the first frame is copied
            // into them and the text stays the same after the animation is removed.
            AnimationData anim = animationManager.getAnimation(holo.animationName);
            if (anim != null && !anim.frames().isEmpty()) {
                holo.lines.addAll(anim.frames().get(0));
            }
        }
        // If the animation file is gone too, the name in white becomes the only line.
        if (holo.lines.isEmpty()) holo.lines.add("<white>" + holo.name + "</white>");

        holo.animationName = null;
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Animation removed from <white>'" + holo.name
                + "'</white>. Now showing static lines.");
    }

    /** /holo listanim — lists all loaded animations. */
    private void cmdListAnim(CommandSender sender) {
        if (!sender.hasPermission(PERM_USE)) { noPerms(sender); return; }

        // This is the animation map's live key set, so the names stay in load order.
        Collection<String> names = animationManager.getAnimationNames();
        if (names.isEmpty()) {
            msg(sender, "<gray>No animations loaded. Create one with <yellow>/holo newanim <name></yellow>.");
            return;
        }

        sender.sendMessage(MM.deserialize("<gradient:gold:yellow>━━━ Animations ("
                + names.size() + ") ━━━"));
        for (String n : names) {
            // Never null here, because the name comes from the same map.
            AnimationData anim = animationManager.getAnimation(n);
            sender.sendMessage(MM.deserialize(
                    "<dark_gray> • </dark_gray><white>" + n
                    + "</white> <dark_gray>│</dark_gray> <gray>"
                    + anim.frames().size() + " frame(s) @ " + anim.intervalTicks() + " ticks"));
        }
    }

    /**
     * /holo newanim <name>
     * Generates a template animation file you can edit.
     */
    private void cmdNewAnim(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_CREATE)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo newanim <name>"); return; }

        // Lower-cased; createTemplate rejects names that resolve outside the animations folder,
        // reporting it through the IOException branch below.
        String animName = args[1].toLowerCase();
        try {
            // The file is only written to disk; the animation is not loaded until /holo reload
            // runs.
            boolean created = animationManager.createTemplate(animName);
            if (created) {
                msg(sender, "<green>Created <yellow>animations/" + animName
                        + ".yml</yellow>. Edit it, then use <yellow>/holo reload</yellow>.");
            } else {
                msg(sender, "<yellow>Animation <white>'" + animName
                        + ".yml'</white> already exists.");
            }
        } catch (IOException e) {
            msg(sender, "<red>Failed to create file: " + e.getMessage());
        }
    }

    /**
     * /holo papi <name> <on|off>
     * Enables/disables automatic 1-second PAPI text refresh for a hologram.
     */
    private void cmdPapi(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo papi <name> <on|off>"); return; }

        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // Checked after the name lookup, so an unknown hologram is reported first.
        if (!papiEnabled) {
            msg(sender, "<red>PlaceholderAPI is not installed on this server.");
            return;
        }

        // Any word other than "on", ignoring case, turns refresh off; for example, "yes" turns it
        // off.
        holo.papiRefresh = args[2].equalsIgnoreCase("on");
        // No respawn is needed, because the refresh task reads this flag on its next run. Animated
        // holograms ignore it.
        saveData();
        msg(sender, "<green>PAPI refresh for <white>'" + holo.name
                + "'</white> is now " + (holo.papiRefresh ? "<green>ON</green>" : "<red>OFF</red>") + ".");
    }

    // ── Core commands ─────────────────────────────────────────────────────

    private void cmdCreate(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_CREATE)) { noPerms(sender); return; }
        if (!(sender instanceof Player player)) { playerOnly(sender); return; }
        if (args.length < 2) { usage(sender, "/holo create <name> [text...]"); return; }

        // Names are lower-cased, so "Shop" and "shop" are the same hologram.
        String name = args[1].toLowerCase();
        if (holograms.containsKey(name)) {
            msg(sender, "<red>A hologram named <white>'" + name + "'</white> already exists.");
            return;
        }
        // A dot would split the name into nested keys in holos.yml.
        if (name.contains(".")) { msg(sender, "<red>Hologram names cannot contain dots."); return; }

        List<String> lines = new ArrayList<>();
        // All words after the name are joined with single spaces into one line. For example,
        // "/holo create shop <gold>Shop here" gives the line "<gold>Shop here".
        lines.add(args.length > 2
                ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "<white>" + name + "</white>");

        Location loc = player.getLocation().add(0, 1.5, 0);
        HologramData holo = new HologramData(
                name, loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), lines);

        holograms.put(name, holo);
        spawnHologram(holo);
        saveData();
        msg(sender, "<green>Created <white>'" + name
                + "'</white>. Add lines with <yellow>/holo addline " + name + " <text></yellow>.");
    }

    private void cmdDelete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_DELETE)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo delete <name>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;
        // Despawned while the record is still in hand, so its entities, interaction mapping and
        // animation task are removed before the record is dropped.
        despawnHologram(holo);
        // Lower-casing holo.name gives the map key even for holograms loaded with mixed case.
        holograms.remove(holo.name.toLowerCase());
        saveData();
        msg(sender, "<green>Deleted hologram <white>'" + holo.name + "'</white>.");
    }

    private void cmdEdit(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        // Needs at least one word of text after the line number.
        if (args.length < 4) { usage(sender, "/holo edit <name> <line> <text...>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // Returns −1 after sending its own error message, so the caller only has to return.
        int line = parseLineIndex(sender, args[2], holo);
        if (line < 0) return;

        holo.lines.set(line, String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Updated line " + (line + 1)
                + " of <white>'" + holo.name + "'</white>.");
    }

    private void cmdAddLine(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo addline <name> <text...>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // The new line goes at the end of the list.
        holo.lines.add(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        refreshHologram(holo);
        saveData();
        // The new size is the 1-based number of the line just added.
        msg(sender, "<green>Added line " + holo.lines.size()
                + " to <white>'" + holo.name + "'</white>.");
    }

    private void cmdRemoveLine(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo removeline <name> <line>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // At least one line is always kept. An animated hologram with no stored lines is refused
        // here as well.
        if (holo.lines.size() <= 1) {
            msg(sender, "<red>Cannot remove the last line. Use <yellow>/holo delete "
                    + holo.name + "</yellow> instead.");
            return;
        }
        int line = parseLineIndex(sender, args[2], holo);
        if (line < 0) return;

        // Removes by position, because line is an int index.
        holo.lines.remove(line);
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Removed line " + (line + 1)
                + " from <white>'" + holo.name + "'</white>.");
    }

    private void cmdInsertLine(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 4) { usage(sender, "/holo insertline <name> <line> <text...>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        int line;
        try {
            // Converted from the user's 1-based number to a 0-based list position.
            line = Integer.parseInt(args[2]) - 1;
        } catch (NumberFormatException ex) {
            msg(sender, "<red>Line must be a number.");
            return;
        }
        // Clamped into 0 to size. With 3 lines, "10" becomes 3 and appends the text, and "0" or
        // "-4" becomes 0 and inserts at the front.
        line = Math.max(0, Math.min(line, holo.lines.size()));

        holo.lines.add(line, String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Inserted line at position " + (line + 1)
                + " in <white>'" + holo.name + "'</white>.");
    }

    private void cmdPlaceAtMe(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_MOVE)) { noPerms(sender); return; }
        if (!(sender instanceof Player player)) { playerOnly(sender); return; }
        if (args.length < 2) { usage(sender, "/holo placeatme <name>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        Location loc = player.getLocation().add(0, 1.5, 0);
        // The world can change as well, and the refresh spawns the hologram again in the player's
        // world.
        holo.world = loc.getWorld().getName();
        holo.x = loc.getX(); holo.y = loc.getY(); holo.z = loc.getZ();
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Moved <white>'" + holo.name + "'</white> to your location.");
    }

    private void cmdMove(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_MOVE)) { noPerms(sender); return; }
        if (args.length < 5) { usage(sender, "/holo move <name> <x> <y> <z>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // The console gets the hologram's own position as the base for "~"; a player gets their
        // own position.
        double baseX = holo.x, baseY = holo.y, baseZ = holo.z;
        if (sender instanceof Player p) {
            baseX = p.getLocation().getX();
            baseY = p.getLocation().getY();
            baseZ = p.getLocation().getZ();
        }

        try {
            // All three values are parsed before any is assigned, so one bad value leaves the
            // position unchanged. For example, a player at 100, 64, −20 typing "~ ~2 5" moves the
            // hologram to 100, 66, 5.
            double x = parseCoord(args[2], baseX), y = parseCoord(args[3], baseY), z = parseCoord(args[4], baseZ);
            holo.x = x;
            holo.y = y;
            holo.z = z;
        } catch (NumberFormatException ex) {
            msg(sender, "<red>Invalid coordinates. Use numbers or <white>~</white> for relative.");
            return;
        }

        refreshHologram(holo);
        saveData();
        msg(sender, String.format(
                "<green>Moved <white>'%s'</white> to <yellow>%.3f, %.3f, %.3f</yellow>.",
                holo.name, holo.x, holo.y, holo.z));
    }

    private void cmdList(CommandSender sender) {
        if (!sender.hasPermission(PERM_USE)) { noPerms(sender); return; }
        if (holograms.isEmpty()) {
            msg(sender, "<gray>No holograms exist. Create one with <yellow>/holo create <name></yellow>.");
            return;
        }
        sender.sendMessage(MM.deserialize("<gradient:gold:yellow>━━━ Holograms ("
                + holograms.size() + ") ━━━"));
        for (HologramData h : holograms.values()) {
            // Each tag is added only when its feature is on; a plain billboard hologram shows no
            // tags.
            String tags = (h.isStatic        ? " <dark_gray>[static]"      : "")
                        + (h.interactive      ? " <light_purple>[interactive]" : "")
                        + (h.animationName != null ? " <gold>[anim:" + h.animationName + "]" : "")
                        + (h.papiRefresh      ? " <aqua>[papi]"             : "");
            sender.sendMessage(MM.deserialize(
                    "<dark_gray> • </dark_gray><white>" + h.name
                    + "</white> <dark_gray>│</dark_gray> <gray>"
                    + h.lines.size() + " line(s) @ " + h.world
                    + String.format(" <yellow>%.1f, %.1f, %.1f", h.x, h.y, h.z)
                    + tags));
        }
    }

    private void cmdInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_USE)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo info <name>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        sender.sendMessage(MM.deserialize("<gradient:gold:yellow>━━━ " + holo.name + " ━━━"));
        sender.sendMessage(MM.deserialize("<gray>World:        </gray><white>" + holo.world));
        sender.sendMessage(MM.deserialize(String.format(
                "<gray>Position:     </gray><white>%.3f, %.3f, %.3f", holo.x, holo.y, holo.z)));
        sender.sendMessage(MM.deserialize("<gray>Mode:         </gray><white>"
                + (holo.isStatic ? "static (yaw=" + (int) holo.yaw + "°)" : "billboard")));
        sender.sendMessage(MM.deserialize("<gray>Interactive:  </gray>"
                + (holo.interactive ? "<green>yes <dark_gray>(" + holo.actions.size() + " action(s))" : "<red>no")));
        sender.sendMessage(MM.deserialize("<gray>Animation:    </gray>"
                + (holo.animationName != null ? "<gold>" + holo.animationName : "<gray>none")));
        sender.sendMessage(MM.deserialize("<gray>PAPI refresh: </gray>"
                + (holo.papiRefresh ? "<aqua>on" : "<gray>off")));
        sender.sendMessage(MM.deserialize("<gray>Lines: <dark_gray>(" + holo.lines.size() + ")"));
        // Each line is sent twice: once after its 1-based number in gray, and once indented on its
        // own so its formatting shows without the gray.
        for (int i = 0; i < holo.lines.size(); i++) {
            sender.sendMessage(MM.deserialize(
                    "<dark_gray>  [" + (i + 1) + "] <gray>" + holo.lines.get(i)));
            sender.sendMessage(Component.text("       ").append(
                    MM.deserialize(holo.lines.get(i))));
        }
    }

    private void cmdNear(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_USE)) { noPerms(sender); return; }
        if (!(sender instanceof Player player)) { playerOnly(sender); return; }

        // Uses 20 blocks when no radius is given.
        double radius = 20.0;
        if (args.length >= 2) {
            try { radius = Double.parseDouble(args[1]); }
            catch (NumberFormatException ex) { msg(sender, "<red>Invalid radius."); return; }
        }

        Location pLoc = player.getLocation();
        String worldName = pLoc.getWorld().getName();
        // Copied into a separate variable because radius is reassigned above, and the lambdas need
        // a value that is effectively final.
        double r = radius;
        // Distance is measured in the x-z plane only and height is ignored. Results are sorted
        // nearest first; for example, a hologram 3 east and 4 south of the player is 5.0 away.
        List<HologramData> nearby = holograms.values().stream()
                .filter(h -> h.world.equalsIgnoreCase(worldName))
                .filter(h -> Math.sqrt(Math.pow(h.x - pLoc.getX(), 2)
                        + Math.pow(h.z - pLoc.getZ(), 2)) <= r)
                .sorted(Comparator.comparingDouble(h -> Math.sqrt(
                        Math.pow(h.x - pLoc.getX(), 2) + Math.pow(h.z - pLoc.getZ(), 2))))
                .collect(Collectors.toList());

        if (nearby.isEmpty()) {
            // The cast drops the fraction, so a radius of 7.9 is shown as 7.
            msg(sender, "<gray>No holograms within <white>" + (int) r + "</white> blocks.");
            return;
        }
        sender.sendMessage(MM.deserialize("<gradient:gold:yellow>━━━ Nearby ("
                + nearby.size() + ") ━━━"));
        for (HologramData h : nearby) {
            double dist = Math.sqrt(Math.pow(h.x - pLoc.getX(), 2)
                    + Math.pow(h.z - pLoc.getZ(), 2));
            sender.sendMessage(MM.deserialize(
                    "<dark_gray> • </dark_gray><white>" + h.name
                    + "</white> <dark_gray>│</dark_gray> <gray>"
                    + String.format("%.1f", dist) + "m"
                    + String.format(" <yellow>%.1f, %.1f, %.1f", h.x, h.y, h.z)));
        }
    }

    private void cmdReload(CommandSender sender) {
        if (!sender.hasPermission(PERM_RELOAD)) { noPerms(sender); return; }
        // Everything running is stopped and the entities are removed while the old data is still
        // in the map, before it is replaced.
        if (papiRefreshTask != null) { papiRefreshTask.cancel(); }
        animationManager.stopAll();
        despawnAll();
        // Animations are loaded before spawnAll, so holograms pick up new or changed frames.
        animationManager.loadAnimations();
        loadData();
        spawnAll();
        // The refresh task is restarted only when PlaceholderAPI was found at enable time.
        startPapiRefreshTask();
        msg(sender, "<green>Reloaded <white>" + holograms.size()
                + "</white> hologram(s) and <white>" + animationManager.getAnimationCount()
                + "</white> animation(s).");
        getLogger().info(sender.getName() + " reloaded EliteHolographics.");
    }

    private void cmdStatic(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo static <north|south|east|west> <name>"); return; }
        // The direction comes before the name, so the name is the third argument.
        HologramData holo = resolve(sender, args[2]);
        if (holo == null) return;
        holo.isStatic = true;
        // Minecraft yaw 0 faces south, 90 west, 180 north and 270 east. Any other word gives 0,
        // and the reply still repeats the word that was typed.
        holo.yaw      = switch (args[1].toLowerCase()) {
            case "north" -> 180f; case "south" -> 0f;
            case "east"  -> 270f; case "west"  -> 90f;
            default      -> 0f;
        };
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Converted <white>" + holo.name
                + "</white> to a static panel facing <yellow>" + args[1] + "</yellow>.");
    }

    private void cmdBg(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo bg <name> <on|off|reset>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // "reset" clears the custom colour and shows the default box. Otherwise "on" shows the
        // background and any other word hides it.
        if (args[2].equalsIgnoreCase("reset")) {
            holo.backgroundColor = null;
            holo.showBackground  = true;
        } else {
            holo.showBackground = args[2].equalsIgnoreCase("on");
        }
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Background updated for <white>'" + holo.name + "'</white>.");
    }

    private void cmdBgc(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo bgc <name> <#RRGGBB>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        try {
            // Every "#" is removed before parsing as hex, so "#FF6600" gives 0xFF6600.
            // NumberFormatException is a subclass of IllegalArgumentException, so the catch below
            // handles both bad hex and the out-of-range values that Color.fromRGB rejects.
            int rgb = Integer.parseInt(args[2].replace("#", ""), 16);
            holo.backgroundColor = Color.fromRGB(rgb);
            // Setting a colour also turns the background back on.
            holo.showBackground  = true;
            refreshHologram(holo);
            saveData();
            msg(sender, "<green>Background color of <white>'" + holo.name
                    + "'</white> set to <white>" + args[2] + "</white>.");
        } catch (IllegalArgumentException e) {
            msg(sender, "<red>Invalid hex color. Example: <white>#FF6600</white>.");
        }
    }

    // ── Interactive commands ──────────────────────────────────────────────

    private void cmdInteractive(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo interactive <name>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        // Flips the current state. The refresh then creates or removes the interaction entity to
        // match.
        holo.interactive = !holo.interactive;
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Interactivity for <white>'" + holo.name
                + "'</white> is now " + (holo.interactive ? "<green>ON</green>" : "<red>OFF</red>") + ".");
        // Until an action exists, spawnHologram creates no interaction entity, so the hologram
        // cannot be clicked yet.
        if (holo.interactive && holo.actions.isEmpty()) {
            msg(sender, "<yellow>No actions yet — use <white>/holo addaction "
                    + holo.name + " <COMMAND|CONSOLE|MESSAGE|BROADCAST> <value></white>.");
        }
    }

    private void cmdAddAction(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 4) {
            usage(sender, "/holo addaction <name> <COMMAND|CONSOLE|MESSAGE|BROADCAST> <value...>");
            return;
        }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        ActionType type;
        // The type is matched ignoring case, so "console" works.
        try { type = ActionType.valueOf(args[2].toUpperCase()); }
        catch (IllegalArgumentException ex) {
            msg(sender, "<red>Unknown type. Choose: <white>COMMAND, CONSOLE, MESSAGE, BROADCAST</white>.");
            return;
        }
        // A CONSOLE action runs with the console's rights, so adding one takes its own permission.
        if (type == ActionType.CONSOLE && !sender.hasPermission(PERM_CONSOLE)) { noPerms(sender); return; }

        // Stored as typed; "{player}" is replaced only when the action runs.
        String value = String.join(" ", Arrays.copyOfRange(args, 3, args.length));
        holo.actions.add(new ClickAction(type, value));

        if (!holo.interactive) {
            holo.interactive = true;
            msg(sender, "<yellow>Interactivity auto-enabled.");
        }

        // When this is the first action, the refresh is what creates the clickable interaction
        // entity.
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Action #" + holo.actions.size() + " added to <white>'"
                + holo.name + "'</white>: <yellow>" + type.name() + " → " + value);
    }

    private void cmdRemoveAction(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 3) { usage(sender, "/holo removeaction <name> <index>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        int idx;
        // The user's 1-based index becomes a list position.
        try { idx = Integer.parseInt(args[2]) - 1; }
        catch (NumberFormatException ex) { msg(sender, "<red>Index must be a number."); return; }

        if (idx < 0 || idx >= holo.actions.size()) {
            msg(sender, "<red>Invalid index. <white>'" + holo.name
                    + "'</white> has " + holo.actions.size() + " action(s).");
            return;
        }

        ClickAction removed = holo.actions.remove(idx);
        // Removing the last action also turns off interactivity, so spawnHologram creates no
        // interaction.
        if (holo.actions.isEmpty()) {
            holo.interactive = false;
            msg(sender, "<yellow>No actions remain — interactivity disabled automatically.");
        }
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Removed: <yellow>" + removed.type().name()
                + " → " + removed.value());
    }

    private void cmdActions(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_USE)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo actions <name>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        sender.sendMessage(MM.deserialize("<gradient:gold:yellow>━━━ Actions: "
                + holo.name + " ━━━"));
        sender.sendMessage(MM.deserialize("<gray>Interactive: "
                + (holo.interactive ? "<green>ON" : "<red>OFF")));
        if (holo.actions.isEmpty()) {
            sender.sendMessage(MM.deserialize("<gray>  No actions configured yet."));
            sender.sendMessage(MM.deserialize("<gray>  Add one: <yellow>/holo addaction "
                    + holo.name + " COMMAND|CONSOLE|MESSAGE|BROADCAST <value>"));
            return;
        }
        // Shown with 1-based numbers, matching what removeaction expects.
        for (int i = 0; i < holo.actions.size(); i++) {
            ClickAction a = holo.actions.get(i);
            sender.sendMessage(MM.deserialize(
                    "<dark_gray>  [" + (i + 1) + "] </dark_gray><yellow>" + a.type().name()
                    + " </yellow><dark_gray>→ </dark_gray><white>" + a.value()));
        }
    }

    private void cmdClearActions(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERM_EDIT)) { noPerms(sender); return; }
        if (args.length < 2) { usage(sender, "/holo clearactions <name>"); return; }
        HologramData holo = resolve(sender, args[1]);
        if (holo == null) return;

        holo.actions.clear();
        // Interactivity is turned off because a hologram with no actions gets no interaction
        // entity anyway.
        holo.interactive = false;
        refreshHologram(holo);
        saveData();
        msg(sender, "<green>Cleared all actions from <white>'"
                + holo.name + "'</white> and disabled interactivity.");
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tab completion
    // ══════════════════════════════════════════════════════════════════════

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("holo")) return List.of();

        // The first argument completes to subcommand names, matched by prefix.
        if (args.length == 1) return filter(SUBCOMMANDS, args[0]);

        String sub      = args[0].toLowerCase();
        // These are the lower-cased map keys, not the case-kept holo.name values.
        List<String> names = new ArrayList<>(holograms.keySet());
        List<String> anims = new ArrayList<>(animationManager.getAnimationNames());

        if (args.length == 2) {
            // The second argument is a hologram name for most subcommands, or a direction for
            // static.
            return switch (sub) {
                case "delete","remove","placeatme","tp","addline","info","move",
                     "edit","setline","removeline","delline","insertline",
                     "interactive","actions","clearactions","addaction",
                     "removeaction","bg","bgc","setanim","removeanim","papi" -> filter(names, args[1]);
                case "static"     -> filter(List.of("north","south","east","west"), args[1]);
                case "createanim" -> filter(names, args[1]);
                case "listanim"   -> List.of(); // no args needed
                case "newanim"    -> List.of(); // free-text name
                default           -> List.of();
            };
        }

        // The third argument depends on the subcommand, such as an animation name, on/off, a line
        // number or an action index.
        if (args.length == 3) {
            // createanim / setanim → complete loaded animation names
            if (sub.equals("createanim") || sub.equals("setanim")) {
                return filter(anims, args[2]);
            }
            if (sub.equals("papi")) return filter(List.of("on", "off"), args[2]);
            if (sub.equals("edit") || sub.equals("setline")
                    || sub.equals("removeline") || sub.equals("delline")
                    || sub.equals("insertline")) {
                HologramData holo = holograms.get(args[1].toLowerCase());
                if (holo != null) {
                    List<String> nums = new ArrayList<>();
                    // Suggests 1 up to the current line count, the 1-based numbers that
                    // parseLineIndex accepts.
                    for (int i = 1; i <= holo.lines.size(); i++) nums.add(String.valueOf(i));
                    return filter(nums, args[2]);
                }
            }
            if (sub.equals("addaction"))    return filter(ACTION_TYPES, args[2]);
            // static takes the direction first, so the name is suggested in third place.
            if (sub.equals("static"))       return filter(names, args[2]);
            if (sub.equals("removeaction")) {
                HologramData holo = holograms.get(args[1].toLowerCase());
                if (holo != null) {
                    List<String> nums = new ArrayList<>();
                    for (int i = 1; i <= holo.actions.size(); i++) nums.add(String.valueOf(i));
                    return filter(nums, args[2]);
                }
            }
            if (sub.equals("bg")) return filter(List.of("on", "off", "reset"), args[2]);
        }

        // For edit, the current text of the chosen line is offered so it can be changed instead of
        // retyped.
        if (args.length == 4 && (sub.equals("edit") || sub.equals("setline"))) {
            HologramData holo = holograms.get(args[1].toLowerCase());
            if (holo != null) {
                try {
                    int idx = Integer.parseInt(args[2]) - 1;
                    if (idx >= 0 && idx < holo.lines.size())
                        return List.of(holo.lines.get(idx));
                } catch (NumberFormatException ignored) {}
            }
        }

        // An empty list means no suggestions; Bukkit fills in player names only when null is
        // returned.
        return List.of();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Helpers
    // ══════════════════════════════════════════════════════════════════════

    private HologramData resolve(CommandSender sender, String name) {
        // Looks up the lower-cased name and reports a missing hologram itself, so callers only
        // check for null.
        HologramData holo = holograms.get(name.toLowerCase());
        if (holo == null) notFound(sender, name);
        return holo;
    }

    /**
     * Turns a 1-based line number into a list index. For example, "2" with 3 lines gives 1, while
     * "0" or "4" gives an error naming that line and −1.
     */
    private int parseLineIndex(CommandSender sender, String raw, HologramData holo) {
        int line;
        try { line = Integer.parseInt(raw) - 1; }
        catch (NumberFormatException ex) { msg(sender, "<red>Line number must be an integer."); return -1; }
        if (line < 0 || line >= holo.lines.size()) {
            msg(sender, "<red>Line " + (line + 1) + " doesn't exist — <white>'"
                    + holo.name + "'</white> has " + holo.lines.size() + " line(s).");
            return -1;
        }
        return line;
    }

    /**
     * "~" alone gives the base, and "~-2.5" gives base − 2.5; anything else is an absolute value.
     * A bad number throws NumberFormatException, which cmdMove catches.
     */
    private double parseCoord(String s, double base) {
        if (s.startsWith("~")) {
            double offset = s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0.0;
            return base + offset;
        }
        return Double.parseDouble(s);
    }

    /**
     * Prefix match that ignores case; an empty prefix returns the whole list.
     */
    private List<String> filter(List<String> list, String prefix) {
        String lower = prefix.toLowerCase();
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }

    /**
     * Every status reply gets PREFIX and is parsed as MiniMessage.
     */
    private void msg(CommandSender s, String mini) {
        s.sendMessage(MM.deserialize(PREFIX + mini));
    }
    private void noPerms(CommandSender s)    { msg(s, "<red>You don't have permission."); }
    private void playerOnly(CommandSender s) { msg(s, "<red>This command is in-game only."); }
    private void usage(CommandSender s, String t) { msg(s, "<yellow>Usage: " + t); }
    private void notFound(CommandSender s, String n) {
        msg(s, "<red>No hologram named <white>'" + n + "'</white>. Use <yellow>/holo list</yellow>.");
    }

    /**
     * Rows with an empty description are section headings and are printed as dark-gray dividers.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(MM.deserialize("<gradient:gold:yellow>━━━ EliteHolographics ━━━"));
        String[][] help = {
            {"/holo create <name> [text]",              "Create a hologram at your position"},
            {"/holo delete <name>",                     "Permanently remove a hologram"},
            {"/holo edit <name> <line> <text>",         "Replace a specific line"},
            {"/holo addline <name> <text>",             "Append a new line"},
            {"/holo removeline <name> <line>",          "Remove a line"},
            {"/holo insertline <name> <line> <text>",   "Insert a line at a position"},
            {"/holo placeatme <name>",                  "Teleport hologram to you"},
            {"/holo move <name> <x> <y> <z>",          "Move to coords (~ supported)"},
            {"/holo static <n|s|e|w> <name>",          "Convert to a wall-facing panel"},
            {"/holo bg <name> <on|off|reset>",          "Toggle background box"},
            {"/holo bgc <name> <#RRGGBB>",              "Set background color"},
            {"/holo list",                              "List all holograms"},
            {"/holo info <name>",                       "Show details and line preview"},
            {"/holo near [radius]",                     "Find nearby holograms"},
            {"/holo reload",                            "Reload holograms and animations from disk"},
            {"── Interactive ──────────────────────", ""},
            {"/holo interactive <name>",                "Toggle click-to-action on/off"},
            {"/holo addaction <name> <type> <value>",   "Add COMMAND/CONSOLE/MESSAGE/BROADCAST"},
            {"/holo removeaction <name> <index>",       "Remove action by index"},
            {"/holo actions <name>",                    "List all configured actions"},
            {"/holo clearactions <name>",               "Remove all actions"},
            {"── Animations & PAPI ────────────────", ""},
            {"/holo createanim <name> <animation>",     "Create an animated hologram"},
            {"/holo setanim <name> <animation>",        "Assign animation to a hologram"},
            {"/holo removeanim <name>",                 "Remove animation (revert to static)"},
            {"/holo listanim",                          "List available animation files"},
            {"/holo newanim <name>",                    "Generate a template animation YAML"},
            {"/holo papi <name> <on|off>",              "Toggle PlaceholderAPI live refresh"},
        };
        for (String[] row : help) {
            if (row[1].isEmpty())
                sender.sendMessage(MM.deserialize("<dark_gray>" + row[0]));
            else
                sender.sendMessage(MM.deserialize(
                        "<yellow>" + row[0] + " <dark_gray>— <gray>" + row[1]));
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Inner types
    // ══════════════════════════════════════════════════════════════════════

    enum ActionType { COMMAND, CONSOLE, MESSAGE, BROADCAST }

    /**
     * One click action; its value may contain "{player}" and, for MESSAGE and BROADCAST,
     * MiniMessage tags.
     */
    record ClickAction(ActionType type, String value) {}

    /**
     * A parsed animation: ordered frames, each frame is a list of lines.
     */
    record AnimationData(String name, int intervalTicks, List<List<String>> frames) {}

    /**
     * Not a static class, because it needs the plugin's logger, parsePapi and the plugin instance
     * to schedule tasks.
     */
    private class AnimationManager {

        /**
         * The animations folder under the plugin's data folder; each .yml file in it is one
         * animation.
         */
        private final File   animDir;
        /**
         * Keyed by lower-cased file name, in the order the files were read.
         */
        private final Map<String, AnimationData>  animations    = new LinkedHashMap<>();
        /**
         * Holds at most one running task per hologram name, because startAnimation stops any
         * earlier one first.
         */
        private final Map<String, BukkitTask>     runningTasks  = new HashMap<>();
        /**
         * Index of the next frame each running hologram will show, reset to 0 on each start.
         */
        private final Map<String, Integer>        frameCounters = new HashMap<>();

        AnimationManager(File dataFolder) {
            animDir = new File(dataFolder, "animations");
            // mkdirs also creates the data folder if it does not exist yet.
            animDir.mkdirs();
        }

        // ── Load ──────────────────────────────────────────────────────────

        /** Scans the animations folder and loads every .yml file found. */
        void loadAnimations() {
            animations.clear();
            // listFiles returns null when the folder cannot be read; that case loads no
            // animations.
            File[] files = animDir.listFiles((d, n) -> n.endsWith(".yml"));
            if (files == null) return;
            for (File file : files) {
                // Every ".yml" in the file name is removed and the rest lower-cased; for example,
                // "Intro.yml" becomes "intro".
                String animName = file.getName().replace(".yml", "").toLowerCase();
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
                // A missing interval means 20 ticks. Values below 1, such as 0 or −5, become 1,
                // because the timer needs a positive period.
                int interval = Math.max(1, cfg.getInt("interval", 20));

                // frames is a YAML list of lists — raw type, cast elements individually
                List<?> rawFrames = cfg.getList("frames");
                if (rawFrames == null || rawFrames.isEmpty()) {
                    getLogger().warning("Animation '" + animName + "' has no frames — skipping.");
                    continue;
                }

                List<List<String>> frames = new ArrayList<>();
                for (Object rawFrame : rawFrames) {
                    // Entries that are not lists are skipped, and each element becomes text
                    // through toString, so a number 5 becomes "5".
                    if (rawFrame instanceof List<?> frameLines) {
                        List<String> lines = frameLines.stream()
                                .map(Object::toString)
                                .collect(Collectors.toList());
                        // Empty frames are dropped, so every kept frame has at least one line.
                        if (!lines.isEmpty()) frames.add(lines);
                    }
                }
                if (frames.isEmpty()) {
                    getLogger().warning("Animation '" + animName + "' has no valid frames — skipping.");
                    continue;
                }

                // Files whose names differ only in case map to the same key, and the one read last
                // wins.
                animations.put(animName, new AnimationData(animName, interval, frames));
                getLogger().info("Loaded animation '" + animName + "' — "
                        + frames.size() + " frame(s) @ " + interval + " ticks.");
            }
        }

        /**
         * Lookup ignores case because keys are stored lower-cased.
         */
        AnimationData getAnimation(String name) {
            return animations.get(name.toLowerCase());
        }

        /**
         * A live view of the map's keys; it changes when loadAnimations runs.
         */
        Collection<String> getAnimationNames()  { return animations.keySet(); }
        int                getAnimationCount()   { return animations.size();    }

        // ── Runtime ───────────────────────────────────────────────────────

        /** Starts (or restarts) the repeating Bukkit task for this hologram. */
        void startAnimation(HologramData holo) {
            // Stopping first means a restart never leaves two tasks writing to one display.
            stopAnimation(holo.name);
            if (holo.animationName == null) return;
            AnimationData anim = getAnimation(holo.animationName);
            if (anim == null) {
                getLogger().warning("Cannot start animation '" + holo.animationName
                        + "' for '" + holo.name + "' — not loaded.");
                return;
            }
            frameCounters.put(holo.name, 0);
            // Starts on the next tick, then runs every intervalTicks. The AnimationData is
            // captured now, so a reload only affects this hologram once it is respawned.
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(Holographics.this, () -> {
                // A missing display skips the run without moving the frame forward, so the
                // animation resumes where it stopped.
                if (holo.entityUUIDs.isEmpty()) return;
                Entity e = Bukkit.getEntity(holo.entityUUIDs.get(0));
                if (!(e instanceof TextDisplay td)) return;

                int frame = frameCounters.getOrDefault(holo.name, 0);
                List<String> lines = anim.frames().get(frame);
                String text = lines.stream()
                        .map(Holographics.this::parsePapi)
                        .collect(Collectors.joining("\n"));
                td.text(MM.deserialize(text));
                // Wraps with modulo; with 3 frames the order is 0, 1, 2, 0, and so on.
                frameCounters.put(holo.name, (frame + 1) % anim.frames().size());
            }, 0L, anim.intervalTicks());
            runningTasks.put(holo.name, task);
        }

        /** Cancels the running task for a hologram. */
        void stopAnimation(String holoName) {
            // The entry is removed from the map as it is cancelled, so stopping an unknown name
            // does nothing.
            BukkitTask task = runningTasks.remove(holoName);
            if (task != null && !task.isCancelled()) task.cancel();
            frameCounters.remove(holoName);
        }

        /**
         * Cancels every task and clears both maps; used before despawnAll on disable and reload.
         */
        void stopAll() {
            runningTasks.values().forEach(t -> { if (!t.isCancelled()) t.cancel(); });
            runningTasks.clear();
            frameCounters.clear();
        }

        // ── Template ──────────────────────────────────────────────────────

        /**
         * Writes a commented template YAML to animations/<name>.yml.
         * Returns false (without overwriting) if the file already exists.
         */
        boolean createTemplate(String name) throws IOException {
            // The file name is lower-cased to match how loadAnimations names animations.
            File file = new File(animDir, name.toLowerCase() + ".yml");
            // Names whose canonical path leaves the animations folder, such as "../x", are refused
            // with an IOException that cmdNewAnim shows to the sender.
            if (!isInsideAnimDir(file)) {
                throw new IOException("Invalid animation name: " + name);
            }
            // An existing file is never overwritten; the caller is told through false.
            if (file.exists()) return false;
            // Writes a template with interval 20 and two frames of two lines each, in the
            // list-of-lists layout that loadAnimations reads.
            try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
                pw.println("# EliteHolographics Animation — " + name);
                pw.println("# interval: ticks between frame changes (20 ticks = 1 second)");
                pw.println("# MiniMessage formatting and PlaceholderAPI placeholders are both supported.");
                pw.println("# Note: placeholders are resolved server-side (no per-player values).");
                pw.println("interval: 20");
                pw.println("frames:");
                pw.println("  - - \"<gradient:gold:yellow>✦ " + name + " ✦</gradient>\"");
                pw.println("    - \"<gray>Edit me in animations/" + name + ".yml\"");
                pw.println("  - - \"<gradient:aqua:light_purple>✦ " + name + " ✦</gradient>\"");
                pw.println("    - \"<gray>Then reload with /holo reload\"");
            }
            return true;
        }

        /**
         * The trailing separator stops a sibling folder such as "animations2" from passing the
         * prefix check.
         */
        private boolean isInsideAnimDir(File file) throws IOException {
            String base = animDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        }
    }

    /**
     * Mutable state for one hologram, shared by the commands, spawn code, listeners and animation
     * tasks; only the name and the list references are final.
     */
    private static class HologramData {
        final String       name;
        String             world;
        double             x, y, z;
        /**
         * Empty only for animated holograms; removeline never brings it below one line.
         */
        final List<String> lines;

        /**
         * spawnHologram adds one UUID per spawn. Index 0 is the display that refresh, animation
         * and missing-entity checks read.
         */
        final List<UUID> entityUUIDs    = new ArrayList<>();
        /**
         * Null whenever no interaction entity exists, either because it was never spawned or
         * because despawnHologram removed it.
         */
        UUID             interactionUUID = null;

        /**
         * Used only when isStatic is true; billboard holograms ignore it.
         */
        float   yaw         = 0f;
        boolean isStatic    = false;
        /**
         * Null means the client's default background; used only while showBackground is true.
         */
        Color   backgroundColor = null;
        boolean showBackground  = true;

        String  animationName = null;   // null = use stored lines
        boolean papiRefresh   = false;  // true = refresh PAPI text every second

        /**
         * Clicks run the actions only when this is true and actions is not empty.
         */
        boolean             interactive = false;
        final List<ClickAction> actions = new ArrayList<>();

        HologramData(String name, String world, double x, double y, double z, List<String> lines) {
            this.name  = name;
            this.world = world;
            this.x = x; this.y = y; this.z = z;
            // The list is copied so the hologram never shares a list with its caller.
            this.lines = new ArrayList<>(lines);
        }
    }
}
