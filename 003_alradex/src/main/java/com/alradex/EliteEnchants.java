/*
 * Loads enchantment definitions from the JSON files in the plugin's enchants folder into an
 * in-memory registry. It hands out books that carry an enchant id and level in persistent data,
 * and it writes applied enchants onto items as a comma-separated "ID:LEVEL" string plus generated
 * lore lines. Fixed Bukkit event handlers and a per-tick task turn gameplay moments into trigger
 * names such as ON_HIT or TICK. dispatchTrigger then matches those names against each enchant's
 * triggers by slot, cooldown and conditions before running the actions. Numeric parameters are
 * strings, evaluated by the nested expression parser against per-call variables such as level and
 * damage.
 */
package com.alradex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.AbstractSkeleton;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fish;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Phantom;
import org.bukkit.entity.Player;
import org.bukkit.entity.SkeletonHorse;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Zoglin;
import org.bukkit.entity.Zombie;
import org.bukkit.entity.ZombieHorse;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * EliteEnchants — JSON-driven custom enchantment plugin.
 */
public final class EliteEnchants extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    // ── PDC Keys ──────────────────────────────────────────────────────────────
    private NamespacedKey KEY_ENCHANT_DATA;
    /**
     * The three book keys are written together by createBook. onInventoryClick treats an item as a
     * book only by the presence of the byte flag, and it then needs both the id and the level to
     * be present before it goes on.
     */
    private NamespacedKey KEY_IS_BOOK;
    private NamespacedKey KEY_BOOK_ID;
    private NamespacedKey KEY_BOOK_LEVEL;
    /** Stores how many lore lines belong to ee so we can strip them fast. */
    private NamespacedKey KEY_LORE_COUNT;

    // ── State ─────────────────────────────────────────────────────────────────
    private final Map<String, EnchantDefinition> registry  = new LinkedHashMap<>();
    /**
     * Keys combine player UUID, enchant id and trigger identity. Entries live for the server
     * session and are emptied in onDisable.
     */
    private final CooldownManager                cooldowns = new CooldownManager();
    /**
     * Handle of the every-tick task started in onEnable, kept so onDisable can cancel it.
     */
    private BukkitTask tickTask;

    // ── Adventure / Gson ──────────────────────────────────────────────────────
    private static final MiniMessage MM   = MiniMessage.miniMessage();
    /**
     * Used here only to read enchant files into JsonObject trees; pretty printing affects output,
     * not parsing.
     */
    private static final Gson        GSON = new GsonBuilder().setPrettyPrinting().create();

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Keys are namespaced by this plugin, so changing any of these strings would leave books
        // and items already in the world unreadable to this code.
        KEY_ENCHANT_DATA = new NamespacedKey(this, "enchant_data");
        KEY_IS_BOOK      = new NamespacedKey(this, "is_elite_book");
        KEY_BOOK_ID      = new NamespacedKey(this, "book_enchant_id");
        KEY_BOOK_LEVEL   = new NamespacedKey(this, "book_enchant_level");
        KEY_LORE_COUNT   = new NamespacedKey(this, "lore_count");

        // Order matters: the action executors must exist, and the default files must be on disk,
        // before loadAllEnchants parses the folder.
        initActionRegistry();
        writeDefaultEnchants();
        loadAllEnchants();
        // Registers the @EventHandler methods of this class; JSON-declared event triggers are
        // registered separately inside loadAllEnchants through dynamicListener.
        getServer().getPluginManager().registerEvents(this, this);
        // requireNonNull turns a missing ee command into an exception during enable rather than a
        // later null dereference.
        Objects.requireNonNull(getCommand("ee")).setExecutor(this);

        // Runs onServerTick on every server tick after a one-tick delay, which drives all TICK
        // triggers; scheduler tasks run on the main server thread.
        tickTask = getServer().getScheduler().runTaskTimer(this, this::onServerTick, 1L, 1L);
        getLogger().info("EliteEnchants online — " + registry.size() + " enchants loaded.");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable reached the scheduler call.
        if (tickTask != null) tickTask.cancel();
        // Cooldown expiries are wall-clock times, so clearing here drops any that are still
        // pending.
        cooldowns.clear();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Enchant Loading
    // ─────────────────────────────────────────────────────────────────────────

    private void loadAllEnchants() {
        // Clearing the registry and unregistering every handler on dynamicListener first means a
        // reload does not stack duplicate JSON-declared handlers on top of the old ones.
        registry.clear();
        HandlerList.unregisterAll(dynamicListener);
        File dir = new File(getDataFolder(), "enchants");
        // The mkdirs result is ignored. If the folder still cannot be created, listFiles returns
        // null and loading stops with an empty registry.
        if (!dir.exists()) dir.mkdirs();

        // Only the .json suffix is checked. Files load in whatever order the filesystem lists
        // them, so when two files share an id, the one read later replaces the earlier one in the
        // registry.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) return;

        for (File f : files) {
            try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
                JsonObject obj = GSON.fromJson(r, JsonObject.class);
                // parse throws on a missing id, a missing event or type field, or malformed
                // arrays; the catch below logs and skips that file without affecting the others.
                EnchantDefinition def = EnchantLoader.parse(obj);
                // Ids are uppercased by the loader, which is why every lookup elsewhere uppercases
                // user input first.
                registry.put(def.id, def);
                for (TriggerDef trigger : def.triggers) {
                    if (trigger.eventClass != null) {
                        // Triggers with an eventClass get their own Bukkit registration. They also
                        // stay in def.triggers, so dispatchTrigger still compares their event name
                        // like any other trigger.
                        registerDynamicTrigger(def, trigger);
                    }
                }
                getLogger().info("  + " + def.id
                        + " (max level " + def.maxLevel + ", "
                        + def.triggers.size() + " trigger(s))");
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Failed to load: " + f.getName(), e);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Default Configs
    // ─────────────────────────────────────────────────────────────────────────

    private void writeDefaultEnchants() {
        // Defaults are written before loading, so a fresh install starts with six example
        // enchants; existing files, including edited ones, are never overwritten.
        File dir = new File(getDataFolder(), "enchants");
        if (!dir.exists()) dir.mkdirs();

        writeIfAbsent(dir, "lifesteal.json",    EXAMPLE_LIFESTEAL);
        writeIfAbsent(dir, "lightning.json",     EXAMPLE_LIGHTNING);
        writeIfAbsent(dir, "berserker.json",     EXAMPLE_BERSERKER);
        writeIfAbsent(dir, "featherfall_elite.json", EXAMPLE_FEATHERFALL);
        writeIfAbsent(dir, "excavator.json",     EXAMPLE_EXCAVATOR);
        writeIfAbsent(dir, "frostbite.json",     EXAMPLE_FROSTBITE);
    }

    private void writeIfAbsent(File dir, String name, String content) {
        File f = new File(dir, name);
        // Only existence is checked; an empty or broken file with the same name is left as is and
        // simply fails to parse later.
        if (f.exists()) return;
        // Writes UTF-8 explicitly to match the UTF-8 reader in loadAllEnchants, so symbols in
        // display names survive the round trip.
        try (Writer w = new FileWriter(f, StandardCharsets.UTF_8)) { w.write(content); }
        catch (IOException e) { getLogger().warning("Could not write " + name + ": " + e.getMessage()); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Commands
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests candidates for the argument being typed: subcommands first, then enchant ids
        // for book and info, then levels for book.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("book", "list", "info", "reload", "strip");
            String partial = args[0].toLowerCase();
            for (String sub : subcommands) {
                // reload is hidden from senders without the admin permission, mirroring the check
                // in onCommand.
                if (sub.equals("reload") && !sender.hasPermission("eliteenchants.admin")) continue;
                if (sub.startsWith(partial)) completions.add(sub);
            }
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("book") || sub.equals("info")) {
                // Uppercased because registry ids are stored uppercase, so typing "life" still
                // matches LIFESTEAL.
                String partial = args[1].toUpperCase();
                for (String id : registry.keySet()) {
                    if (id.startsWith(partial)) completions.add(id);
                }
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("book")) {
            EnchantDefinition def = registry.get(args[1].toUpperCase());
            if (def != null) {
                String partial = args[2];
                // Levels are offered as plain numbers from 1 to maxLevel, filtered by prefix; with
                // max level 10 and partial "1" this yields 1 and 10.
                for (int i = 1; i <= def.maxLevel; i++) {
                    if (String.valueOf(i).startsWith(partial)) completions.add(String.valueOf(i));
                }
            }
        }
        return completions;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so the server never prints a usage text of its own; problems
        // are reported by the messages below.
        if (args.length == 0) { sendHelp(sender); return true; }
        switch (args[0].toLowerCase()) {
            case "book" -> {
                // Giving a book needs an inventory, hence the player-only check.
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                if (args.length < 3) { p.sendMessage(Component.text("Usage: /ee book <id> <level>", NamedTextColor.RED)); return true; }
                String id = args[1].toUpperCase();
                EnchantDefinition def = registry.get(id);
                if (def == null) { p.sendMessage(Component.text("Unknown enchant: " + id, NamedTextColor.RED)); return true; }
                int level;
                // parseInt rejects anything that is not a number; numbers out of range are
                // accepted here and clamped next.
                try { level = Integer.parseInt(args[2]); }
                catch (NumberFormatException e) { p.sendMessage(Component.text("Level must be a number.", NamedTextColor.RED)); return true; }
                // Clamps into 1..maxLevel: "0" or "-3" become 1, and "99" on a max-5 enchant
                // becomes 5.
                level = Math.max(1, Math.min(level, def.maxLevel));
                // The book is built from the current definition, so its lore captures the
                // description as it is at this moment.
                p.getInventory().addItem(createBook(def, level));
                // displayName is MiniMessage markup from JSON, so it is spliced into the template
                // before deserializing.
                p.sendMessage(MM.deserialize("<green>✦ Created <gold>" + def.displayName + " " + toRoman(level)));
            }
            case "list" -> {
                sender.sendMessage(Component.text("── EliteEnchants (" + registry.size() + " loaded) ──", NamedTextColor.GOLD));
                // Iterates in registry insertion order, which is the order the files were loaded.
                registry.values().forEach(d -> sender.sendMessage(
                        Component.text("  " + d.id + " I–" + toRoman(d.maxLevel), NamedTextColor.YELLOW)));
            }
            case "info" -> {
                if (args.length < 2) { sender.sendMessage("Usage: /ee info <id>"); return true; }
                EnchantDefinition def = registry.get(args[1].toUpperCase());
                if (def == null) { sender.sendMessage(Component.text("Unknown: " + args[1], NamedTextColor.RED)); return true; }
                sender.sendMessage(MM.deserialize("<gold>── " + def.id + " ──"));
                sender.sendMessage(Component.text("  Max Level : " + def.maxLevel,          NamedTextColor.YELLOW));
                sender.sendMessage(Component.text("  Triggers  : " + def.triggers.size(),   NamedTextColor.YELLOW));
                if (!def.applicableTo.isEmpty())
                    sender.sendMessage(Component.text("  Applies to: " + String.join(", ", def.applicableTo), NamedTextColor.GRAY));
                if (!def.conflicts.isEmpty())
                    sender.sendMessage(Component.text("  Conflicts : " + String.join(", ", def.conflicts), NamedTextColor.RED));
                // Description lines are sent as plain text here, so MiniMessage tags in them
                // appear literally, whereas createBook parses them.
                def.description.forEach(l -> sender.sendMessage(Component.text("  " + l, NamedTextColor.DARK_GRAY)));
            }
            case "reload" -> {
                if (!sender.hasPermission("eliteenchants.admin")) { sender.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return true; }
                // Reload rebuilds definitions and dynamic registrations but leaves cooldowns and
                // items untouched. Items holding ids no longer registered are skipped by
                // dispatchTrigger, and their lore falls back to the raw id the next time it is
                // rebuilt.
                loadAllEnchants();
                sender.sendMessage(Component.text("Reloaded " + registry.size() + " enchants.", NamedTextColor.GREEN));
            }
            case "strip" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                ItemStack held = p.getInventory().getItemInMainHand();
                if (held.getType() == Material.AIR) { p.sendMessage(Component.text("Hold an item.", NamedTextColor.RED)); return true; }
                // Writing an empty map removes the enchant data key and the generated lore lines,
                // while any other lore on the item stays.
                applyEnchantsToItem(held, new LinkedHashMap<>());
                p.sendMessage(Component.text("All custom enchants removed.", NamedTextColor.GREEN));
            }
            default -> sendHelp(sender);
        }
        return true;
    }

    private void sendHelp(CommandSender s) {
        s.sendMessage(Component.text("EliteEnchants:", NamedTextColor.GOLD));
        s.sendMessage(Component.text("  /ee book <id> <level>", NamedTextColor.YELLOW));
        s.sendMessage(Component.text("  /ee list | /ee info <id> | /ee reload | /ee strip", NamedTextColor.YELLOW));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Book System
    // ─────────────────────────────────────────────────────────────────────────

    private ItemStack createBook(EnchantDefinition def, int level) {
        // The book's identity lives entirely in persistent data; the display name and lore are
        // cosmetic and built from the definition here.
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta  meta = book.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // The byte value itself is never read, only its presence, as tested in onInventoryClick.
        pdc.set(KEY_IS_BOOK,    PersistentDataType.BYTE,    (byte) 1);
        pdc.set(KEY_BOOK_ID,    PersistentDataType.STRING,  def.id);
        pdc.set(KEY_BOOK_LEVEL, PersistentDataType.INTEGER, level);

        // toRoman covers 1 to 10; higher levels print as digits.
        meta.displayName(MM.deserialize("<bold><gold>✦ Elite Book: " + def.displayName + " " + toRoman(level)));
        List<Component> lore = new ArrayList<>();
        lore.add(MM.deserialize("<gray>Drag and drop onto an item to apply."));
        lore.add(Component.empty());
        def.description.forEach(l -> lore.add(MM.deserialize("<dark_gray>" + l)));
        if (!def.applicableTo.isEmpty())
            lore.add(MM.deserialize("<gray>Works on: <white>" + String.join(", ", def.applicableTo)));
        if (!def.conflicts.isEmpty())
            lore.add(MM.deserialize("<red>Conflicts: " + String.join(", ", def.conflicts)));
        // meta.lore replaces whatever lore the fresh book had with the lines built above.
        meta.lore(lore);
        book.setItemMeta(meta);
        return book;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inventory Click — Drag & Drop
    // ─────────────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onInventoryClick(InventoryClickEvent event) {
        // The cursor holds the book being dragged and the clicked slot holds the target item; both
        // must be non-air before anything happens.
        ItemStack cursor  = event.getView().getCursor();
        ItemStack clicked = event.getCurrentItem();
        if (cursor == null  || cursor.getType() == Material.AIR) return;
        if (clicked == null || clicked.getType() == Material.AIR) return;
        // hasItemMeta guards the persistent data read; items without meta cannot be elite books.
        if (!cursor.hasItemMeta()) return;

        PersistentDataContainer cursorPdc = cursor.getItemMeta().getPersistentDataContainer();
        if (!cursorPdc.has(KEY_IS_BOOK, PersistentDataType.BYTE)) return;

        // Cancelling as soon as an elite book is seen stops vanilla from swapping or stacking the
        // book into the slot, even when a later check rejects the apply.
        event.setCancelled(true);

        String  bookId    = cursorPdc.get(KEY_BOOK_ID,    PersistentDataType.STRING);
        Integer bookLevel = cursorPdc.get(KEY_BOOK_LEVEL, PersistentDataType.INTEGER);
        // A flagged book missing its id or level stays on the cursor with the click cancelled and
        // no message.
        if (bookId == null || bookLevel == null) return;

        // Uppercasing matches the loader's id normalization.
        EnchantDefinition def = registry.get(bookId.toUpperCase());
        if (def == null) { msg(event.getWhoClicked(), "<red>Unknown enchant in book: " + bookId); return; }
        if (!def.isApplicableTo(clicked)) { msg(event.getWhoClicked(), "<red>This enchant cannot be applied to that item!"); return; }

        // current keeps the item's existing order; a new enchant is appended at the end, and one
        // already present keeps its position.
        Map<String, Integer> current = getCustomEnchants(clicked);
        // Conflicts declared by the book's enchant are checked against ids already on the item.
        for (String conflict : def.conflicts) {
            if (current.containsKey(conflict.toUpperCase())) {
                msg(event.getWhoClicked(), "<red>Conflicts with " + conflict + "!"); return;
            }
        }
        // A conflict declared only by an enchant already on the item counts too.
        for (String existing : current.keySet()) {
            EnchantDefinition other = registry.get(existing);
            if (other != null && other.conflicts.stream().anyMatch(def.id::equalsIgnoreCase)) {
                msg(event.getWhoClicked(), "<red>Conflicts with " + existing + "!"); return;
            }
        }

        // Applying a book never lowers a level: an item with FROSTBITE 3 given a FROSTBITE 2 book
        // stays at 3, and the book is still consumed below.
        current.put(def.id, Math.max(current.getOrDefault(def.id, 0), bookLevel));
        applyEnchantsToItem(clicked, current);
        // The slot must be written back explicitly because the event is cancelled and vanilla will
        // not place anything.
        event.setCurrentItem(clicked);

        // Consumes exactly one book from a stack on the cursor.
        if (cursor.getAmount() > 1) {
            cursor.setAmount(cursor.getAmount() - 1);
            event.getView().setCursor(cursor);
        } else {
            event.getView().setCursor(null);
        }

        if (event.getWhoClicked() instanceof Player p) {
            p.playSound(p.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1.2f);
            msg(p, "<green>✦ <gold>" + def.displayName + " " + toRoman(bookLevel) + " <green>applied!");
            // updateInventory resends the inventory so the client shows the changed slot and
            // cursor despite the cancelled click.
            p.updateInventory();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Trigger Dispatchers
    // ─────────────────────────────────────────────────────────────────────────

    public static class TriggerContext {
        /**
         * The holder is always a player. The target may be null for triggers without one, such as
         * ON_MINE, TICK or fall damage.
         */
        public Player holder;
        public Entity target;
        /**
         * The enchant level read from the item, exposed to expressions as level.
         */
        public int level;
        /**
         * Event damage at dispatch time, 0 for triggers that are not about damage. ADD_DAMAGE
         * changes the event, not this copy.
         */
        public double damage;
        public ItemStack item;
        /**
         * Slot name as dispatched: HAND, OFF_HAND or an armor name, matched against trigger.slots.
         */
        public String slot;
        /**
         * Null for TICK dispatches, so actions that act on the event do nothing then.
         */
        public Event event;
        public TriggerContext(Player h, Entity t, int lvl, double dmg, ItemStack i, String s, Event e) {
            holder=h; target=t; level=lvl; damage=dmg; item=i; slot=s; event=e;
        }
    }
    /**
     * Hook for actions registered in actionRegistry; it receives the parsed action with its params
     * and the same context the built-in actions see.
     */
    @FunctionalInterface public interface ActionExecutor {
        void execute(ActionDef def, TriggerContext ctx);
    }

    /**
     * Keyed by uppercase action type and consulted before the built-in switch in executeAction.
     */
    private final Map<String, ActionExecutor> actionRegistry = new HashMap<>();
    // Holds the handlers of JSON-declared event classes, so a reload can unregister them.
    private final Listener dynamicListener = new Listener() {};

    /**
     * At level 2 the hit chance is 0.15 + 0.2 = 0.35, the heal is 3.0 health and the heart count
     * is floor(3.0) = 3. The 0.5 second cooldown becomes 10 ticks, which is 500 ms.
     */
    private static final String EXAMPLE_LIFESTEAL = """
            {
              "id": "LIFESTEAL",
              "display_name": "<red>Lifesteal",
              "description": [
                "Heal on hit. Chance and heal amount scale with level.",
                "Has a 0.5s cooldown per hit."
              ],
              "max_level": 5,
              "applicable_to": ["SWORD", "AXE"],
              "conflicts_with": [],
              "triggers": [
                {
                  "event": "ON_HIT",
                  "cooldown": 0.5,
                  "conditions": [
                    { "type": "CHANCE",    "value": "0.15 + (level * 0.1)" },
                    { "type": "TARGET_IS", "value": "LIVING" }
                  ],
                  "actions": [
                    { "type": "HEAL",           "target": "HOLDER",  "amount": "level * 1.5"       },
                    { "type": "PLAY_SOUND",     "target": "HOLDER",  "sound": "ENTITY_BAT_TAKEOFF", "volume": "1.0", "pitch": "1.2" },
                    { "type": "SPAWN_PARTICLE", "location": "HOLDER","particle": "HEART",           "count": "floor(level * 1.5)", "spread": "0.4" },
                    { "type": "SEND_ACTION_BAR","target": "HOLDER",  "message": "<red>❤ Lifesteal!" }
                  ]
                }
              ]
            }
            """;

    /**
     * The chance is 0.05 per level, so 15% at level 3, which also adds 6 damage. Only the visual
     * lightning effect is used, so the bolt itself deals no damage.
     */
    private static final String EXAMPLE_LIGHTNING = """
            {
              "id": "LIGHTNING",
              "display_name": "<yellow>⚡ Lightning",
              "description": [
                "Chance to call lightning on hit.",
                "Each level adds +5% chance and +2 bonus damage."
              ],
              "max_level": 3,
              "applicable_to": ["SWORD", "AXE", "TRIDENT"],
              "conflicts_with": [],
              "triggers": [
                {
                  "event": "ON_HIT",
                  "cooldown": 2.0,
                  "conditions": [
                    { "type": "CHANCE",    "value": "0.05 * level" },
                    { "type": "TARGET_IS", "value": "LIVING" }
                  ],
                  "actions": [
                    { "type": "STRIKE_LIGHTNING_EFFECT", "target": "TARGET"                                          },
                    { "type": "ADD_DAMAGE",              "amount": "level * 2.0"                                     },
                    { "type": "APPLY_POTION",  "target": "TARGET",  "effect": "SLOWNESS", "duration": "40", "amplifier": "1" },
                    { "type": "PLAY_SOUND",    "target": "HOLDER",  "sound": "ENTITY_LIGHTNING_BOLT_THUNDER", "volume": "0.8", "pitch": "1.1" },
                    { "type": "SEND_ACTION_BAR","target": "HOLDER", "message": "<yellow>⚡ Lightning Strike!"  }
                  ]
                }
              ]
            }
            """;

    /**
     * holder_health_pct is current over max health. At level 3 with 8 of 20 health the bonus is 3
     * * 0.6 * 5 = 9 damage, with floor(14.4) = 14 crit particles. There is no cooldown, so it
     * applies on every qualifying hit.
     */
    private static final String EXAMPLE_BERSERKER = """
            {
              "id": "BERSERKER",
              "display_name": "<dark_red>Berserker",
              "description": [
                "Deal bonus damage proportional to your missing health.",
                "The lower your HP, the harder you hit."
              ],
              "max_level": 5,
              "applicable_to": ["SWORD", "AXE"],
              "conflicts_with": [],
              "triggers": [
                {
                  "event": "ON_HIT",
                  "conditions": [
                    { "type": "TARGET_IS", "value": "LIVING" }
                  ],
                  "actions": [
                    {
                      "type": "ADD_DAMAGE",
                      "amount": "level * (1.0 - holder_health_pct) * 5"
                    },
                    {
                      "type": "SPAWN_PARTICLE",
                      "location": "HOLDER",
                      "particle": "CRIT",
                      "count":    "floor(level * (1.0 - holder_health_pct) * 8)",
                      "spread":   "0.3"
                    }
                  ]
                }
              ]
            }
            """;

    /**
     * The factor is 1 minus 0.25 per level, floored at zero: level 1 keeps 75% of fall damage and
     * level 4 keeps none. It fires through onEntityDamage with slot BOOTS and no target.
     */
    private static final String EXAMPLE_FEATHERFALL = """
            {
              "id": "FEATHERFALL_ELITE",
              "display_name": "<aqua>Elite Featherfall",
              "description": [
                "Reduces fall damage by 20% per level.",
                "At max level (4), fall damage is eliminated entirely."
              ],
              "max_level": 4,
              "applicable_to": ["BOOTS"],
              "conflicts_with": [],
              "triggers": [
                {
                  "event": "ON_TAKE_DAMAGE",
                  "slots": ["BOOTS"],
                  "conditions": [
                    { "type": "DAMAGE_CAUSE", "value": "FALL" }
                  ],
                  "actions": [
                    {
                      "type":   "MULTIPLY_DAMAGE",
                      "factor": "max(0.0, 1.0 - (level * 0.25))"
                    }
                  ]
                }
              ]
            }
            """;

    /**
     * Radius equals level, so level 1 clears the 3x3x3 cube around the mined block and level 3 a
     * 7x7x7 cube; it only runs while the player is sneaking.
     */
    private static final String EXAMPLE_EXCAVATOR = """
            {
              "id": "EXCAVATOR",
              "display_name": "<gold>Excavator",
              "description": [
                "Mines in a cube when breaking a block.",
                "Level 1 = 3x3, Level 2 = 5x5, etc."
              ],
              "max_level": 3,
              "applicable_to": ["PICKAXE", "SHOVEL"],
              "conflicts_with": [],
              "triggers": [
                {
                  "event": "ON_MINE",
                  "conditions": [
                    { "type": "IS_SNEAKING" }
                  ],
                  "actions": [
                    {
                      "type":   "BREAK_BLOCK",
                      "radius": "level",
                      "drops":  "true"
                    }
                  ]
                }
              ]
            }
            """;

    /**
     * Declares LIGHTNING as a conflict, and onInventoryClick checks both directions, so neither
     * enchant can be added to an item holding the other. At level 2 it freezes for 80 ticks and
     * applies Slowness II (amplifier 1) for 120 ticks, on a flat 25% chance.
     */
    private static final String EXAMPLE_FROSTBITE = """
            {
              "id": "FROSTBITE",
              "display_name": "<aqua>Frostbite",
              "description": [
                "Hits freeze the target and apply Slowness.",
                "Higher levels = longer freeze and stronger slow."
              ],
              "max_level": 4,
              "applicable_to": ["SWORD", "AXE"],
              "conflicts_with": ["LIGHTNING"],
              "triggers": [
                {
                  "event": "ON_HIT",
                  "cooldown": 3.0,
                  "conditions": [
                    { "type": "TARGET_IS", "value": "LIVING" },
                    { "type": "CHANCE",    "value": "0.25" }
                  ],
                  "actions": [
                    { "type": "FREEZE",       "target": "TARGET",  "ticks": "level * 40"                          },
                    { "type": "APPLY_POTION", "target": "TARGET",  "effect": "SLOWNESS", "duration": "level * 60", "amplifier": "level - 1" },
                    { "type": "SPAWN_PARTICLE","location": "TARGET","particle": "SNOWFLAKE", "count": "10", "spread": "0.5"          },
                    { "type": "PLAY_SOUND",   "target": "HOLDER",  "sound": "BLOCK_POWDER_SNOW_STEP", "volume": "1.0", "pitch": "0.8" },
                    { "type": "SEND_ACTION_BAR","target": "HOLDER","message": "<aqua>❄ Frostbite!"              }
                  ]
                }
              ]
            }
            """;

    // Called from onEnable(); these take precedence over the built-in actions
    private void initActionRegistry() {
        // The egg material comes from appending _SPAWN_EGG to the entity type name, so ZOMBIE
        // gives ZOMBIE_SPAWN_EGG, dropped at the holder; only Creature targets qualify.
        actionRegistry.put("SPAWN_EGG", (def, ctx) -> {
            if (ctx.target instanceof Creature) {
                EntityType type = ctx.target.getType();
                ItemStack egg = new ItemStack(Material.valueOf(type.name() + "_SPAWN_EGG"));
                ctx.holder.getWorld().dropItemNaturally(ctx.holder.getLocation(), egg);
            }
        });

        // Removes any target entity, living or not, by removal rather than by killing it.
        actionRegistry.put("REMOVE_ENTITY", (def, ctx) -> {
            if (ctx.target != null) ctx.target.remove();
        });

        // Because executeAction checks this registry first, this entry handles SEND_MESSAGE, and
        // the case of the same name in the built-in switch is not reached.
        actionRegistry.put("SEND_MESSAGE", (def, ctx) -> {
            if (resolveTarget(param(def, "target", "HOLDER"), ctx) instanceof Player p)
                p.sendMessage(MM.deserialize(fillPlaceholders(param(def, "message", ""), ctx)));
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // DATA CLASSES
    // ─────────────────────────────────────────────────────────────────────────

    public static class TriggerDef {
        /**
         * Fully qualified name of a Bukkit event class. When set, the trigger is also registered
         * as its own listener and takes its context from the handles below.
         */
        public String eventClass;

        /**
         * Names of public no-argument methods on the event class. findVirtual matches the full
         * method type, so the holder method must be declared to return exactly Player and the
         * target method exactly Entity.
         */
        public String holderMethod;
        public String targetMethod;

        /**
         * Resolved once at load; left null when the names are absent or the lookup fails.
         */
        public MethodHandle holderHandle;
        public MethodHandle targetHandle;

        /**
         * Uppercase trigger name compared with the names passed to dispatchTrigger, such as ON_HIT
         * or TICK.
         */
        public String event;
        /**
         * Empty means any slot; otherwise a dispatch only matches when its slot name is listed.
         */
        public List<String> slots = new ArrayList<>();
        /**
         * In seconds, converted to ticks by multiplying by 20 and truncating, so 0.04 becomes 0
         * ticks and expires at once.
         */
        public double cooldown = 0;
        public List<ConditionDef> conditions = new ArrayList<>();
        public List<ActionDef>    actions    = new ArrayList<>();

        // Helper to initialize handles after loading from JSON
        public void initializeHandles() {
            // publicLookup only sees public members of public classes, so the event class and its
            // accessors must both be public. Class-loading or lookup failures are printed and
            // leave the handles null.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            try {
                Class<?> clazz = Class.forName(eventClass);
                if (holderMethod != null) {
                    holderHandle = lookup.findVirtual(clazz, holderMethod, MethodType.methodType(Player.class));
                }
                if (targetMethod != null) {
                    targetHandle = lookup.findVirtual(clazz, targetMethod, MethodType.methodType(Entity.class));
                }
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Dynamic (JSON-declared) Event Triggers
    // ─────────────────────────────────────────────────────────────────────────

    private void handleDynamicEvent(Event event, EnchantDefinition def, TriggerDef trigger) {
        try {
            Player holder = null;
            Entity target = null;
            // A null holder ends handling, whether it comes from a missing handle or from an event
            // that returned no player.
            if (trigger.holderHandle != null) holder = (Player) trigger.holderHandle.invoke(event);
            if (trigger.targetHandle != null) target = (Entity) trigger.targetHandle.invoke(event);
            if (holder == null) return;

            // Dynamic triggers read only the main-hand item and always report slot HAND with zero
            // damage.
            ItemStack item = holder.getInventory().getItemInMainHand();
            Map<String, Integer> enchants = getCustomEnchants(item);
            if (!enchants.containsKey(def.id)) return;
            int level = enchants.get(def.id);

            // Uses the same key format as dispatchTrigger, so a trigger object has one cooldown
            // however it fires. identityHashCode ties the key to this loaded trigger, so a reload
            // starts fresh keys.
            String cdKey = holder.getUniqueId() + ":" + def.id + ":" + System.identityHashCode(trigger);
            if (trigger.cooldown > 0 && cooldowns.isOnCooldown(cdKey)) return;

            TriggerContext ctx = new TriggerContext(holder, target, level, 0.0, item, "HAND", event);
            boolean pass = trigger.conditions.stream().allMatch(c -> evaluateCondition(c, ctx));
            if (!pass) return;

            // (long)(seconds * 20) ticks: a 1.5 second cooldown is 30 ticks, which is 1500 ms.
            if (trigger.cooldown > 0) cooldowns.setCooldown(cdKey, (long) (trigger.cooldown * 20));
            for (ActionDef action : trigger.actions) executeAction(action, ctx);
        } catch (Throwable t) {
            // Throwable is caught because MethodHandle.invoke declares it; any failure is printed
            // instead of being passed to the event bus.
            t.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public void registerDynamicTrigger(EnchantDefinition def, TriggerDef trigger) {
        try {
            // Only ClassNotFoundException is handled here. Other failures propagate to the catch
            // in loadAllEnchants, after the definition has already been put in the registry.
            Class<? extends Event> eventClass = (Class<? extends Event>) Class.forName(trigger.eventClass);
            // All dynamic handlers hang off the single dynamicListener instance, which is what
            // lets loadAllEnchants remove them with one unregisterAll call.
            getServer().getPluginManager().registerEvent(eventClass, dynamicListener, EventPriority.NORMAL, (listener, event) -> {
                // The instance check ensures the handles are only invoked on events of the
                // declared class.
                if (!eventClass.isInstance(event)) return;
                handleDynamicEvent(event, def, trigger);
            }, this);
        } catch (ClassNotFoundException e) {
            getLogger().warning("Invalid event class in JSON: " + trigger.eventClass);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Event Listeners
    // ─────────────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // For a player attacker, both hands dispatch ON_HIT with the attacked entity as target, so
        // enchants on an off-hand item fire too.
        Entity damager = event.getDamager();
        Entity entity  = event.getEntity();
        if (damager instanceof Player attacker) {
            // getDamage is read fresh for each call, so the off-hand dispatch sees damage already
            // raised by main-hand ADD_DAMAGE actions, and the bonuses accumulate on the same
            // event.
            dispatchTrigger("ON_HIT", attacker.getInventory().getItemInMainHand(), "HAND", attacker, entity, event.getDamage(), event);
            dispatchTrigger("ON_HIT", attacker.getInventory().getItemInOffHand(), "OFF_HAND", attacker, entity, event.getDamage(), event);
        }
        // Only player victims dispatch ON_TAKE_DAMAGE. The damager, which may be a projectile or
        // another non-living entity, becomes the target and resolves to null for actions needing a
        // living target.
        if (entity instanceof Player victim) {
            for (ItemStack armor : victim.getInventory().getArmorContents()) {
                if (armor == null || armor.getType() == Material.AIR) continue;
                // The slot comes from the material name, so items worn in armor slots whose names
                // lack a slot word, such as an elytra, are skipped.
                String slot = armorSlot(armor.getType());
                if (slot != null) dispatchTrigger("ON_TAKE_DAMAGE", armor, slot, victim, damager, event.getDamage(), event);
            }
            dispatchTrigger("ON_TAKE_DAMAGE", victim.getInventory().getItemInMainHand(), "HAND", victim, damager, event.getDamage(), event);
            dispatchTrigger("ON_TAKE_DAMAGE", victim.getInventory().getItemInOffHand(), "OFF_HAND", victim, damager, event.getDamage(), event);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        // Entity-on-entity damage is handled by onEntityDamageByEntity
        if (event instanceof EntityDamageByEntityEvent) return;
        // Damage without an entity source, such as falls, fire or drowning, arrives here with no
        // target; this is the path the FEATHERFALL_ELITE example relies on.
        if (!(event.getEntity() instanceof Player victim)) return;
        for (ItemStack armor : victim.getInventory().getArmorContents()) {
            if (armor == null || armor.getType() == Material.AIR) continue;
            String slot = armorSlot(armor.getType());
            if (slot != null) dispatchTrigger("ON_TAKE_DAMAGE", armor, slot, victim, null, event.getDamage(), event);
        }
        dispatchTrigger("ON_TAKE_DAMAGE", victim.getInventory().getItemInMainHand(), "HAND", victim, null, event.getDamage(), event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        // getKiller is only set when a player is credited with the kill, so deaths without a
        // player killer dispatch nothing.
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;
        dispatchTrigger("ON_KILL", killer.getInventory().getItemInMainHand(), "HAND", killer, event.getEntity(), 0.0, event);
        dispatchTrigger("ON_KILL", killer.getInventory().getItemInOffHand(), "OFF_HAND", killer, event.getEntity(), 0.0, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        // Only the main hand is dispatched, so BREAK_BLOCK sees the mining tool through ctx.item.
        dispatchTrigger("ON_MINE", p.getInventory().getItemInMainHand(), "HAND", p, null, 0.0, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerToggleSneak(PlayerToggleSneakEvent event) {
        // Fires only when sneaking starts, not on release.
        if (!event.isSneaking()) return;
        Player p = event.getPlayer();
        dispatchTrigger("ON_SNEAK", p.getInventory().getItemInMainHand(), "HAND", p, null, 0.0, event);
        dispatchTrigger("ON_SNEAK", p.getInventory().getItemInOffHand(), "OFF_HAND", p, null, 0.0, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        // A bow or crossbow is looked for in the main hand, then the off hand. If neither holds
        // one, the off-hand item is dispatched anyway, and the slot is reported as HAND in every
        // case.
        if (!(event.getEntity().getShooter() instanceof Player shooter)) return;
        ItemStack bow = shooter.getInventory().getItemInMainHand();
        if (!isBow(bow.getType())) bow = shooter.getInventory().getItemInOffHand();
        dispatchTrigger("ON_SHOOT", bow, "HAND", shooter, null, 0.0, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player shooter)) return;
        ItemStack bow = shooter.getInventory().getItemInMainHand();
        if (!isBow(bow.getType())) bow = shooter.getInventory().getItemInOffHand();
        // getHitEntity is null when the projectile hits a block, so this trigger's target can be
        // absent.
        dispatchTrigger("ON_ARROW_LAND", bow, "HAND", shooter, event.getHitEntity(), 0.0, event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Accepts right clicks on air and on blocks. Both hands are dispatched on every call
        // regardless of which hand the event reports.
        if (!event.getAction().isRightClick()) return;
        Player p = event.getPlayer();
        dispatchTrigger("ON_RIGHT_CLICK", p.getInventory().getItemInMainHand(), "HAND", p, null, 0.0, event);
        dispatchTrigger("ON_RIGHT_CLICK", p.getInventory().getItemInOffHand(), "OFF_HAND", p, null, 0.0, event);
    }

    private void onServerTick() {
        // Runs every tick for every online player, so TICK triggers on up to six slots are
        // evaluated 20 times a second; a cooldown is the way to throttle an action here.
        for (Player p : getServer().getOnlinePlayers()) {
            dispatchTrigger("TICK", p.getInventory().getItemInMainHand(), "HAND", p, null, 0.0, null);
            dispatchTrigger("TICK", p.getInventory().getItemInOffHand(), "OFF_HAND", p, null, 0.0, null);
            ItemStack[] armor = p.getInventory().getArmorContents();
            // Armor contents are ordered boots → helmet
            String[] slots = {"BOOTS", "LEGGINGS", "CHESTPLATE", "HELMET"};
            for (int i = 0; i < armor.length; i++) {
                // Index i maps onto the boots-first names, so here the slot is positional rather
                // than derived from the material as in the damage handlers.
                if (armor[i] != null && armor[i].getType() != Material.AIR)
                    dispatchTrigger("TICK", armor[i], slots[i], p, null, 0.0, null);
            }
        }
    }

    private void dispatchTrigger(String eventType, ItemStack item, String slot, Player holder, Entity target,
                                 double damage, Event event) {
        // Returns early for empty hands and plain items before touching persistent data.
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) return;
        Map<String, Integer> enchants = getCustomEnchants(item);
        if (enchants.isEmpty()) return;

        for (Map.Entry<String, Integer> e : enchants.entrySet()) {
            // Ids on the item that are not in the registry, such as removed or renamed enchants,
            // are skipped silently.
            EnchantDefinition def = registry.get(e.getKey());
            if (def == null) continue;
            for (TriggerDef trigger : def.triggers) {
                // A trigger runs only when its event name equals the dispatched one and, if it
                // lists slots, the slot matches.
                if (!trigger.event.equals(eventType)) continue;
                if (!trigger.slots.isEmpty() && !trigger.slots.contains(slot)) continue;

                String cdKey = holder.getUniqueId() + ":" + def.id + ":" + System.identityHashCode(trigger);
                // The cooldown is checked before conditions but set only after they pass, so a
                // failed CHANCE roll does not start it. With LIGHTNING's 2.0 seconds, the 40 ticks
                // after a strike are skipped.
                if (trigger.cooldown > 0 && cooldowns.isOnCooldown(cdKey)) continue;

                TriggerContext ctx = new TriggerContext(holder, target, e.getValue(), damage, item, slot, event);
                // allMatch stops at the first false condition, so later conditions and their
                // random rolls are not evaluated; an empty list passes.
                boolean pass = trigger.conditions.stream().allMatch(c -> evaluateCondition(c, ctx));
                if (!pass) continue;

                if (trigger.cooldown > 0) cooldowns.setCooldown(cdKey, (long) (trigger.cooldown * 20));
                // Actions run in listed order on the same context, so an ADD_DAMAGE placed earlier
                // changes the event damage that later actions read.
                for (ActionDef action : trigger.actions) executeAction(action, ctx);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Conditions
    // ─────────────────────────────────────────────────────────────────────────

    private boolean evaluateCondition(ConditionDef cond, TriggerContext ctx) {
        try {
            // Variables are rebuilt for each condition, so random and health values reflect the
            // moment of evaluation.
            Map<String, Double> v = vars(ctx);
            return switch (cond.type) {
                // Rolls a uniform number in [0,1) and passes when it is below the expression, so
                // 0.35 passes about 35% of the time and any value of 1 or more always passes.
                case "CHANCE"               -> Math.random() < expr(cond, "value", "1.0", v);
                case "HEALTH_ABOVE"         -> ctx.holder.getHealth() > expr(cond, "value", "0", v);
                case "HEALTH_BELOW"         -> ctx.holder.getHealth() < expr(cond, "value", "20", v);
                case "HEALTH_PERCENT_ABOVE" -> healthPct(ctx.holder) > expr(cond, "value", "0.5", v);
                case "HEALTH_PERCENT_BELOW" -> healthPct(ctx.holder) < expr(cond, "value", "0.5", v);
                // Target health conditions fail when there is no living target.
                case "TARGET_HEALTH_ABOVE"  -> ctx.target instanceof LivingEntity le && le.getHealth() > expr(cond, "value", "0", v);
                case "TARGET_HEALTH_BELOW"  -> ctx.target instanceof LivingEntity le && le.getHealth() < expr(cond, "value", "20", v);
                case "IS_SNEAKING"          -> ctx.holder.isSneaking();
                case "IS_SPRINTING"         -> ctx.holder.isSprinting();
                case "IS_FLYING"            -> ctx.holder.isFlying();
                case "IS_ON_GROUND"         -> ctx.holder.isOnGround();
                case "IS_ON_FIRE"           -> ctx.holder.getFireTicks() > 0;
                case "IS_FROZEN"            -> ctx.holder.isFrozen();
                case "TARGET_IS"            -> matchEntityType(ctx.target, param(cond, "value", "PLAYER"));
                case "TARGET_NOT"           -> !matchEntityType(ctx.target, param(cond, "value", "PLAYER"));
                case "DAMAGE_ABOVE"         -> ctx.damage > expr(cond, "value", "0", v);
                case "DAMAGE_BELOW"         -> ctx.damage < expr(cond, "value", "100", v);
                case "DAMAGE_CAUSE"         -> ctx.event instanceof EntityDamageEvent ede
                        && ede.getCause().name().equalsIgnoreCase(param(cond, "value", "FALL"));
                case "BIOME_IS"             -> ctx.holder.getLocation().getBlock().getBiome().name()
                        .equalsIgnoreCase(param(cond, "value", ""));
                case "WORLD_IS"             -> ctx.holder.getWorld().getName().equalsIgnoreCase(param(cond, "value", "world"));
                // World time 0 to 12999 counts as DAY and 13000 onward as NIGHT; any value other
                // than DAY or NIGHT never passes.
                case "TIME_IS" -> {
                    long t = ctx.holder.getWorld().getTime();
                    yield switch (param(cond, "value", "DAY")) {
                        case "DAY"   -> t < 13000L;
                        case "NIGHT" -> t >= 13000L;
                        default      -> false;
                    };
                }
                // Anything other than RAIN or THUNDER, including CLEAR, tests for no storm.
                case "WEATHER_IS" -> switch (param(cond, "value", "CLEAR")) {
                    case "RAIN"    -> ctx.holder.getWorld().hasStorm();
                    case "THUNDER" -> ctx.holder.getWorld().isThundering();
                    default        -> !ctx.holder.getWorld().hasStorm();
                };
                case "HAS_EFFECT"           -> hasPotionEffect(ctx.holder, param(cond, "value", "SPEED"));
                case "TARGET_HAS_EFFECT"    -> ctx.target instanceof LivingEntity le && hasPotionEffect(le, param(cond, "value", "SPEED"));
                // Passes on any nonzero result. The evaluator returns 1 or 0 for comparisons, so
                // "level >= 3 && random < 0.5" works as a gate.
                case "EXPR", "EXPRESSION"   -> expr(cond, "value", "1", v) != 0;
                // An unknown condition type passes after a warning, so a typo in a type name
                // removes that gate rather than blocking the trigger.
                default -> {
                    getLogger().warning("[EE] Unknown condition: " + cond.type);
                    yield true;
                }
            };
        } catch (Exception e) {
            // Evaluation errors fail the condition, which blocks the trigger.
            getLogger().warning("[EE] Condition error [" + cond.type + "]: " + e.getMessage());
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Actions
    // ─────────────────────────────────────────────────────────────────────────

    private void executeAction(ActionDef action, TriggerContext ctx) {
        // Check for custom registered actions first
        if (actionRegistry.containsKey(action.type.toUpperCase())) {
            // Registered executors run outside the try below, so an exception they throw reaches
            // the dispatching event handler instead of the action error log.
            actionRegistry.get(action.type.toUpperCase()).execute(action, ctx);
            return;
        }

        try {
            Map<String, Double> v = vars(ctx);
            // action.type is already uppercase from the loader, so the cases match without
            // conversion.
            switch (action.type) {

                /* ── Health ── */
                case "HEAL" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t == null) return;
                    // HEAL caps at max health: LIFESTEAL level 2 heals 3.0, taking 18 of 20 health
                    // to 20, not 21.
                    double amount = expr(action, "amount", "level", v);
                    double max = maxHp(t);
                    t.setHealth(Math.min(t.getHealth() + amount, max));
                }
                case "DAMAGE" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t == null) return;
                    // Passing the holder as the damage source credits the holder with the hit.
                    t.damage(expr(action, "amount", "level", v), ctx.holder);
                }
                case "ADD_DAMAGE" -> {
                    // Only damage events can be changed, so ADD_DAMAGE and MULTIPLY_DAMAGE do
                    // nothing on other triggers. ON_HIT contexts carry EntityDamageByEntityEvent,
                    // a subtype, so they qualify.
                    if (ctx.event instanceof EntityDamageEvent ede)
                        ede.setDamage(ede.getDamage() + expr(action, "amount", "level", v));
                }
                case "MULTIPLY_DAMAGE" -> {
                    if (ctx.event instanceof EntityDamageEvent ede)
                        ede.setDamage(ede.getDamage() * expr(action, "factor", "1.5", v));
                }
                case "SET_HEALTH" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t == null) return;
                    // The value is clamped into 0..max health before setHealth.
                    t.setHealth(Math.max(0, Math.min(expr(action, "value", "20", v), maxHp(t))));
                }

                /* ── Fire / Ice ── */
                case "SET_ON_FIRE" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    // Expression results are truncated toward zero when cast to int ticks, so 59.9
                    // becomes 59.
                    if (t != null) t.setFireTicks((int) expr(action, "ticks", "60", v));
                }
                case "EXTINGUISH" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t != null) t.setFireTicks(0);
                }
                case "FREEZE" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t != null) t.setFreezeTicks((int) expr(action, "ticks", "80", v));
                }
                case "UNFREEZE" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t != null) t.setFreezeTicks(0);
                }

                /* ── Potions ── */
                case "APPLY_POTION" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t == null) return;
                    // getByName looks up the effect by name; an unknown name ends the action
                    // silently.
                    PotionEffectType type = PotionEffectType.getByName(param(action, "effect", "SPEED"));
                    if (type == null) return;
                    // Duration is in ticks and amplifier is zero-based, so amplifier 1 means level
                    // II.
                    t.addPotionEffect(new PotionEffect(
                            type,
                            (int) expr(action, "duration", "100", v),
                            (int) expr(action, "amplifier", "0", v),
                            Boolean.parseBoolean(param(action, "ambient",    "false")),
                            Boolean.parseBoolean(param(action, "particles",  "true"))
                    ));
                }
                case "REMOVE_POTION" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t == null) return;
                    PotionEffectType type = PotionEffectType.getByName(param(action, "effect", "SPEED"));
                    if (type != null) t.removePotionEffect(type);
                }
                case "CLEAR_POTIONS" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t != null)
                        t.getActivePotionEffects().forEach(e -> t.removePotionEffect(e.getType()));
                }

                /* ── FX & Sound ── */
                case "PLAY_SOUND" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t == null) return;
                    try {
                        // valueOf needs the exact constant name; a bad name is logged and the
                        // sound is skipped.
                        Sound   sound  = Sound.valueOf(param(action, "sound", "ENTITY_PLAYER_LEVELUP"));
                        float   volume = (float) expr(action, "volume", "1.0", v);
                        float   pitch  = (float) expr(action, "pitch",  "1.0", v);
                        t.getWorld().playSound(t.getLocation(), sound, volume, pitch);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("[EE] Unknown sound: " + param(action, "sound", "?"));
                    }
                }
                case "SPAWN_PARTICLE" -> {
                    // The entity to spawn at is chosen by the location parameter, not target.
                    LivingEntity t = resolveTarget(param(action, "location", "HOLDER"), ctx);
                    if (t == null) return;
                    try {
                        Particle p      = Particle.valueOf(param(action, "particle", "HEART"));
                        int      count  = (int) expr(action, "count",  "5",   v);
                        double   spr    = expr(action, "spread",  "0.5", v);
                        double   offY   = expr(action, "offset_y","1.0", v);
                        // The three offsets are the spread on each axis around a point raised by
                        // offset_y, one block by default.
                        t.getWorld().spawnParticle(p, t.getLocation().add(0, offY, 0), count, spr, spr, spr);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("[EE] Unknown particle: " + param(action, "particle", "?"));
                    }
                }

                /* ── Messaging ── */
                case "SEND_MESSAGE" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t instanceof Player p)
                        p.sendMessage(MM.deserialize(fillPlaceholders(param(action, "message", ""), ctx)));
                }
                case "SEND_ACTION_BAR" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t instanceof Player p)
                        p.sendActionBar(MM.deserialize(fillPlaceholders(param(action, "message", ""), ctx)));
                }
                case "SEND_TITLE" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t instanceof Player p) {
                        // Placeholders are replaced in the raw strings, and both strings are then
                        // parsed as MiniMessage.
                        String title    = fillPlaceholders(param(action, "title",    ""), ctx);
                        String subtitle = fillPlaceholders(param(action, "subtitle", ""), ctx);
                        // Times are given in ticks and converted at 50 ms per tick, so the
                        // defaults 10, 40 and 10 become 0.5 s, 2 s and 0.5 s.
                        p.showTitle(Title.title(
                                MM.deserialize(title),
                                MM.deserialize(subtitle),
                                Title.Times.times(
                                        Duration.ofMillis((long) (expr(action, "fade_in",  "10", v) * 50)),
                                        Duration.ofMillis((long) (expr(action, "stay",     "40", v) * 50)),
                                        Duration.ofMillis((long) (expr(action, "fade_out", "10", v) * 50))
                                )
                        ));
                    }
                }

                /* ── World Effects ── */
                case "STRIKE_LIGHTNING" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    // strikeLightning makes a real bolt that can damage and ignite, while
                    // STRIKE_LIGHTNING_EFFECT below is visual only.
                    if (t != null) t.getWorld().strikeLightning(t.getLocation());
                }
                case "STRIKE_LIGHTNING_EFFECT" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t != null) t.getWorld().strikeLightningEffect(t.getLocation());
                }

                /* ── Movement ── */
                case "TELEPORT" -> {
                    // who and to both go through resolveTarget, so either may name HOLDER or
                    // TARGET; if either is missing, nobody moves.
                    LivingEntity who = resolveTarget(param(action, "who", "HOLDER"), ctx);
                    LivingEntity to  = resolveTarget(param(action, "to",  "TARGET"), ctx);
                    if (who != null && to != null) who.teleport(to.getLocation());
                }
                case "TELEPORT_BEHIND" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t == null) return;
                    // getDirection points where the target is looking. Subtracting 1.5 times it
                    // places the holder 1.5 blocks behind, and copying yaw and pitch makes the
                    // holder face the same way as the target.
                    Location behind = t.getLocation().clone()
                            .subtract(t.getLocation().getDirection().multiply(1.5));
                    behind.setYaw(t.getLocation().getYaw());
                    behind.setPitch(t.getLocation().getPitch());
                    ctx.holder.teleport(behind);
                }
                case "LAUNCH" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "HOLDER"), ctx);
                    if (t == null) return;
                    // With relative true the vector is added to the current velocity; otherwise it
                    // replaces it, so the defaults launch straight up at 0.5.
                    boolean relative = Boolean.parseBoolean(param(action, "relative", "false"));
                    Vector vel = new Vector(
                            expr(action, "x", "0",   v),
                            expr(action, "y", "0.5", v),
                            expr(action, "z", "0",   v)
                    );
                    t.setVelocity(relative ? t.getVelocity().add(vel) : vel);
                }
                case "KNOCKBACK" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t == null) return;
                    double power = expr(action, "power", "1.0", v);
                    // The direction runs from holder to target, scaled by power, and Y is then
                    // overwritten with 0.4 regardless of power or height difference.
                    Vector dir   = t.getLocation().toVector()
                            .subtract(ctx.holder.getLocation().toVector())
                            .normalize().multiply(power).setY(0.4);
                    t.setVelocity(dir);
                }
                case "PULL" -> {
                    LivingEntity t = resolveTarget(param(action, "target", "TARGET"), ctx);
                    if (t == null) return;
                    double power = expr(action, "power", "1.0", v);
                    // Same as KNOCKBACK with the direction reversed, toward the holder.
                    Vector dir   = ctx.holder.getLocation().toVector()
                            .subtract(t.getLocation().toVector())
                            .normalize().multiply(power).setY(0.4);
                    t.setVelocity(dir);
                }

                /* ── World Modification ── */
                case "EXPLOSION" -> {
                    // The explosion is centred on the entity chosen by the location parameter, the
                    // target by default; fire and block breaking stay off unless set to true.
                    LivingEntity t = resolveTarget(param(action, "location", "TARGET"), ctx);
                    if (t == null) return;
                    float power          = (float) expr(action, "power", "2.0", v);
                    boolean fire         = Boolean.parseBoolean(param(action, "fire",         "false"));
                    boolean breakBlocks  = Boolean.parseBoolean(param(action, "break_blocks", "false"));
                    t.getWorld().createExplosion(t.getLocation(), power, fire, breakBlocks);
                }
                case "BREAK_BLOCK" -> {
                    // Only mining events carry a block, so this action does nothing on other
                    // triggers.
                    if (!(ctx.event instanceof BlockBreakEvent bbe)) return;
                    int     radius = (int) expr(action, "radius", "1", v);
                    boolean drops  = Boolean.parseBoolean(param(action, "drops", "true"));
                    Block   center = bbe.getBlock();
                    // Visits a cube of side 2r+1 around the mined block: radius 1 gives 26
                    // neighbours and radius 3 gives 342. The centre is skipped because the
                    // triggering event breaks it itself.
                    for (int dx = -radius; dx <= radius; dx++)
                        for (int dy = -radius; dy <= radius; dy++)
                            for (int dz = -radius; dz <= radius; dz++) {
                                if (dx == 0 && dy == 0 && dz == 0) continue;
                                Block b = center.getRelative(dx, dy, dz);
                                // Only air and bedrock are skipped.
                                if (b.getType() == Material.AIR || b.getType() == Material.BEDROCK) continue;
                                // breakNaturally with the tool yields the drops that tool would
                                // produce. These breaks do not raise their own BlockBreakEvent, so
                                // they do not trigger ON_MINE again.
                                if (drops) b.breakNaturally(ctx.item);
                                else       b.setType(Material.AIR);
                            }
                }
                case "SPAWN_MOB" -> {
                    LivingEntity loc = resolveTarget(param(action, "location", "TARGET"), ctx);
                    if (loc == null) return;
                    try {
                        // Type names are uppercased and must be EntityType constants; a bad name
                        // is logged.
                        EntityType type  = EntityType.valueOf(param(action, "type", "ZOMBIE").toUpperCase());
                        // count is truncated, so zero or a negative value spawns nothing.
                        int        count = (int) expr(action, "count", "1", v);
                        for (int i = 0; i < count; i++)
                            loc.getWorld().spawnEntity(loc.getLocation(), type);
                    } catch (IllegalArgumentException e) {
                        getLogger().warning("[EE] Unknown entity type: " + param(action, "type", "?"));
                    }
                }

                /* ── XP / Hunger ── */
                case "GIVE_EXP" -> {
                    // holder is already typed Player, so the widening to Object only lets the type
                    // pattern bind p; the test passes whenever holder is non-null.
                    if ((Object) ctx.holder instanceof Player p)
                        p.giveExp((int) expr(action, "amount", "level * 5", v));
                }
                case "RESTORE_HUNGER" -> {
                    // Food level is capped at 20, a full bar.
                    if ((Object) ctx.holder instanceof Player p)
                        p.setFoodLevel(Math.min(20, p.getFoodLevel() + (int) expr(action, "amount", "1", v)));
                }
                case "RESTORE_SATURATION" -> {
                    // Saturation is capped at 20 here, independent of the food level.
                    if ((Object) ctx.holder instanceof Player p)
                        p.setSaturation((float) Math.min(20, p.getSaturation() + expr(action, "amount", "1", v)));
                }

                /* ── Advanced ── */
                case "CANCEL_EVENT" -> {
                    // Cancels the dispatching event, for example a block break or a hit, when it
                    // supports cancellation; TICK contexts have no event.
                    if (ctx.event instanceof Cancellable c) c.setCancelled(true);
                }
                case "RUN_COMMAND" -> {
                    // Placeholders are filled before running. as_player true runs with the
                    // holder's permissions; otherwise the command runs as the console.
                    String cmd   = fillPlaceholders(param(action, "command", ""), ctx);
                    boolean asPlayer = Boolean.parseBoolean(param(action, "as_player", "false"));
                    if (asPlayer) ctx.holder.performCommand(cmd);
                    else getServer().dispatchCommand(getServer().getConsoleSender(), cmd);
                }

                // An unknown type only warns, and the trigger's remaining actions still run.
                default -> getLogger().warning("[EE] Unknown action: " + action.type);
            }
        } catch (Exception e) {
            // Each executeAction call has its own try, so a failing action is logged with its
            // stack trace and the remaining actions still run.
            getLogger().log(Level.WARNING, "[EE] Action error [" + action.type + "]: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the string written by applyEnchantsToItem: "LIFESTEAL:2,FROSTBITE:3" gives
     * {LIFESTEAL=2, FROSTBITE=3} in stored order.
     */
    private Map<String, Integer> getCustomEnchants(ItemStack item) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (!item.hasItemMeta()) return result;
        String data = item.getItemMeta().getPersistentDataContainer()
                .get(KEY_ENCHANT_DATA, PersistentDataType.STRING);
        if (data == null || data.isBlank()) return result;
        for (String pair : data.split(",")) {
            String[] s = pair.split(":");
            // Malformed pairs and non-numeric levels are dropped rather than failing the whole
            // read; a duplicate id keeps the last level.
            if (s.length != 2) continue;
            try { result.put(s[0], Integer.parseInt(s[1])); } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    /**
     * Writes enchant data to PDC and prepends enchant display lines to the item's lore.
     * Strips previously-written enchant lines tracked via KEY_LORE_COUNT.
     */
    private void applyEnchantsToItem(ItemStack item, Map<String, Integer> enchants) {
        if (item == null || item.getType() == Material.AIR) return;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // 1. Write enchant data to PDC
        String data = enchants.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(","));
        // An empty map produces an empty string, which removes the key so getCustomEnchants
        // returns an empty map.
        if (data.isBlank()) pdc.remove(KEY_ENCHANT_DATA);
        else pdc.set(KEY_ENCHANT_DATA, PersistentDataType.STRING, data);

        // 2. Strip old ee lore lines (tracked by count) then prepend enchants
        int oldCount = pdc.getOrDefault(KEY_LORE_COUNT, PersistentDataType.INTEGER, 0);
        // meta.lore() is copied into a mutable list before editing.
        List<Component> existing = meta.hasLore()
                ? new ArrayList<>(Objects.requireNonNull(meta.lore()))
                : new ArrayList<>();

        // Remove only the first oldCount lines (they're always at the top)
        if (oldCount > 0 && existing.size() >= oldCount) {
            // If the lore is now shorter than the stored count, for example because it was trimmed
            // elsewhere, nothing is stripped and the old lines remain.
            existing.subList(0, oldCount).clear();
        }

        // 3. Build new enchant lore lines
        List<Component> enchantLines = new ArrayList<>();
        // Builds one lore line per enchant in map order, with unknown ids falling back to the raw
        // id. Example: a stored count of 2 with lore [Lifesteal II, Frostbite III, "Forged"] and a
        // new map {LIFESTEAL=2} gives [Lifesteal II, "Forged"] and a count of 1.
        for (Map.Entry<String, Integer> e : enchants.entrySet()) {
            EnchantDefinition def = registry.get(e.getKey());
            String display = (def != null ? def.displayName : e.getKey());
            enchantLines.add(MM.deserialize(display + " <gray>" + toRoman(e.getValue())));
        }

        // 4. Store the new count and write back
        pdc.set(KEY_LORE_COUNT, PersistentDataType.INTEGER, enchantLines.size());
        List<Component> newLore = new ArrayList<>(enchantLines);
        newLore.addAll(existing);
        meta.lore(newLore);
        // The item is mutated in place, which is why callers pass the live stack from the slot or
        // hand.
        item.setItemMeta(meta);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private LivingEntity resolveTarget(String target, TriggerContext ctx) {
        // HOLDER, ATTACKER and SELF mean the triggering player, and TARGET and VICTIM mean the
        // context target if it is living. Any other string, or a non-living target, gives null,
        // and the calling action then does nothing.
        return switch (target.toUpperCase()) {
            case "HOLDER", "ATTACKER", "SELF" -> ctx.holder;
            case "TARGET", "VICTIM"            -> ctx.target instanceof LivingEntity le ? le : null;
            default                             -> null;
        };
    }

    /**
     * Names are lowercase because the evaluator lowercases identifiers before lookup. Target
     * variables and distance exist only with a living target, so otherwise they read as 0.
     */
    private Map<String, Double> vars(TriggerContext ctx) {
        Map<String, Double> v = new HashMap<>();
        v.put("level",            (double) ctx.level);
        v.put("damage",           ctx.damage);
        v.put("holder_health",    ctx.holder.getHealth());
        v.put("holder_max_health",maxHp(ctx.holder));
        v.put("holder_health_pct",healthPct(ctx.holder));
        if (ctx.target instanceof LivingEntity le) {
            v.put("target_health",    le.getHealth());
            v.put("target_max_health",maxHp(le));
            // A zombie at 10 of 20 health gives 0.5.
            v.put("target_health_pct",le.getHealth() / maxHp(le));
            v.put("distance",         ctx.holder.getLocation().distance(le.getLocation()));
        }
        // random is fixed per vars call, so every use of it in one expression sees the same value,
        // unlike the random() function.
        v.put("random", Math.random());
        return v;
    }

    private double maxHp(LivingEntity e) {
        // Falls back to 20 when the entity has no max-health attribute.
        try { return Objects.requireNonNull(e.getAttribute(Attribute.MAX_HEALTH)).getValue(); }
        catch (Exception ignored) { return 20.0; }
    }

    /**
     * A fraction from 0 to 1, so 8 of 20 health gives 0.4.
     */
    private double healthPct(LivingEntity e) { return e.getHealth() / maxHp(e); }

    /**
     * Named groups check interfaces, and any other value is compared with the EntityType name, so
     * "creeper" matches creepers only. A null target never matches, which makes TARGET_NOT pass.
     */
    private boolean matchEntityType(Entity e, String type) {
        if (e == null) return false;
        return switch (type.toUpperCase()) {
            case "PLAYER"  -> e instanceof Player;
            case "MOB", "MONSTER" -> e instanceof Monster;
            case "ANIMAL"  -> e instanceof Animals;
            case "LIVING"  -> e instanceof LivingEntity;
            // UNDEAD is this fixed list of types and their subtypes, so it covers husks through
            // Zombie and strays through AbstractSkeleton.
            case "UNDEAD"  -> e instanceof Zombie || e instanceof AbstractSkeleton
                    || e instanceof Wither   || e instanceof Phantom
                    || e instanceof Zoglin   || e instanceof SkeletonHorse
                    || e instanceof ZombieHorse;
            case "BOSS"    -> e instanceof Boss;
            case "FISH"    -> e instanceof Fish;
            default         -> e.getType().name().equalsIgnoreCase(type);
        };
    }

    private boolean hasPotionEffect(LivingEntity e, String name) {
        // An unknown effect name counts as not having the effect.
        PotionEffectType type = PotionEffectType.getByName(name);
        return type != null && e.hasPotionEffect(type);
    }

    /**
     * {target} is replaced only for player targets, so it stays literal when hitting mobs.
     */
    private String fillPlaceholders(String s, TriggerContext ctx) {
        s = s.replace("{level}", String.valueOf(ctx.level));
        s = s.replace("{player}", ctx.holder.getName());
        if (ctx.target instanceof Player tp) s = s.replace("{target}", tp.getName());
        return s;
    }

    /**
     * Substring test on the material name in this order, so DIAMOND_HELMET gives HELMET and
     * anything without these words gives null.
     */
    private String armorSlot(Material m) {
        String n = m.name();
        if (n.contains("HELMET"))     return "HELMET";
        if (n.contains("CHESTPLATE")) return "CHESTPLATE";
        if (n.contains("LEGGINGS"))   return "LEGGINGS";
        if (n.contains("BOOTS"))      return "BOOTS";
        return null;
    }

    private boolean isBow(Material m) {
        // Only these two materials count as launchers for the projectile handlers.
        return m == Material.BOW || m == Material.CROSSBOW;
    }

    private void msg(HumanEntity e, String mini) {
        // Messages are MiniMessage strings, so callers embed tags such as <red>.
        e.sendMessage(MM.deserialize(mini));
    }

    // For conditions
    private String param(ConditionDef c, String key, String def) {
        // Missing keys use the default string, which may itself be an expression or a name.
        return c.params.getOrDefault(key, def);
    }

    // For actions
    private String param(ActionDef a, String key, String def) {
        return a.params.getOrDefault(key, def);
    }

    // For conditions
    private double expr(ConditionDef c, String key, String def,
                        Map<String, Double> v) {
        // Defaults are evaluated like values from JSON, so an absent amount with default "level"
        // yields the level.
        return ExpressionEvaluator.eval(c.params.getOrDefault(key, def), v);
    }

    // For actions
    private double expr(ActionDef a, String key, String def,
                        Map<String, Double> v) {
        return ExpressionEvaluator.eval(a.params.getOrDefault(key, def), v);
    }

    private static String toRoman(int n) {
        // Fixed table for 1 to 10; 0, negatives and values above 10 print as plain digits, so 12
        // gives "12".
        return switch (n) {
            case 1->"I"; case 2->"II"; case 3->"III"; case 4->"IV"; case 5->"V";
            case 6->"VI"; case 7->"VII"; case 8->"VIII"; case 9->"IX"; case 10->"X";
            default->String.valueOf(n);
        };
    }

    // ─────────────────────────────────────────────────────────────────────────
    // INNER CLASSES
    // ─────────────────────────────────────────────────────────────────────────

    public static class EnchantDefinition {
        /**
         * Uppercase id used as the registry key and inside item persistent data strings.
         */
        public String       id;
        /**
         * MiniMessage markup used in book names, lore and chat messages.
         */
        public String       displayName;
        public List<String> description     = new ArrayList<>();
        /**
         * The default of 5 matches the loader default.
         */
        public int          maxLevel        = 5;
        /**
         * Uppercase material words or full material names; empty means any item.
         */
        public List<String> applicableTo    = new ArrayList<>();
        /**
         * Uppercase ids this enchant refuses to share an item with.
         */
        public List<String> conflicts       = new ArrayList<>();
        public List<TriggerDef> triggers    = new ArrayList<>();
        /**
         * Matches whole underscore-separated words or the full name. DIAMOND_SWORD with SWORD
         * matches because "_DIAMOND_SWORD_" contains "_SWORD_", but DIAMOND_PICKAXE does not match
         * AXE because "_AXE_" is not in "_DIAMOND_PICKAXE_".
         */
        public boolean isApplicableTo(ItemStack item) {
            if (applicableTo.isEmpty()) return true;
            String name = item.getType().name().toUpperCase();
            return applicableTo.stream().anyMatch(f ->
                    ("_" + name + "_").contains("_" + f.toUpperCase() + "_") || name.equalsIgnoreCase(f));
        }
    }

    public static class ConditionDef {
        public String type;
        /**
         * Every JSON key except type, with values read as strings, so numbers and booleans become
         * text parsed later.
         */
        public Map<String, String> params = new LinkedHashMap<>();
        public ConditionDef() {}
        /**
         * The params map is copied into a new map rather than shared with the caller.
         */
        public ConditionDef(String t, Map<String,String> p) { type = t; params = new HashMap<>(p); }
    }

    public static class ActionDef {
        public String type;
        public String target, message, amount, ticks, effect;
        public Map<String, String> params = new LinkedHashMap<>();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // COOLDOWN MANAGER
    // Expiry stored as epoch-millis.
    // ─────────────────────────────────────────────────────────────────────────

    private static class CooldownManager {
        /**
         * Expired entries are removed lazily when isOnCooldown finds them, not on a timer.
         */
        private final Map<String, Long> map = new ConcurrentHashMap<>();

        public boolean isOnCooldown(String key) {
            Long expiry = map.get(key);
            if (expiry == null) return false;
            // Expiry is inclusive: at the exact expiry millisecond the key is already free.
            if (System.currentTimeMillis() >= expiry) { map.remove(key); return false; }
            return true;
        }

        /** ticks → millis */
        public void setCooldown(String key, long ticks) {
            // Each tick counts as 50 ms, so 40 ticks expire 2000 ms after now. Wall-clock time
            // keeps running while the server lags.
            map.put(key, System.currentTimeMillis() + ticks * 50L);
        }

        public void clear() { map.clear(); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ENCHANT LOADER
    // ─────────────────────────────────────────────────────────────────────────

    private static class EnchantLoader {

        /**
         * Only id is required; display_name defaults to the id and max_level to 5. The optional
         * applicable_to and conflicts_with entries are uppercased, so comparisons elsewhere ignore
         * case.
         */
        static EnchantDefinition parse(JsonObject o) {
            EnchantDefinition d = new EnchantDefinition();
            d.id          = o.get("id").getAsString().toUpperCase();
            d.displayName = get(o, "display_name", d.id);
            d.maxLevel    = o.has("max_level") ? o.get("max_level").getAsInt() : 5;

            if (o.has("description"))
                for (JsonElement e : o.getAsJsonArray("description")) d.description.add(e.getAsString());
            if (o.has("applicable_to"))
                for (JsonElement e : o.getAsJsonArray("applicable_to")) d.applicableTo.add(e.getAsString().toUpperCase());
            if (o.has("conflicts_with"))
                for (JsonElement e : o.getAsJsonArray("conflicts_with")) d.conflicts.add(e.getAsString().toUpperCase());
            if (o.has("triggers"))
                for (JsonElement e : o.getAsJsonArray("triggers")) d.triggers.add(parseTrigger(e.getAsJsonObject()));

            return d;
        }

        private static TriggerDef parseTrigger(JsonObject o) {
            TriggerDef t = new TriggerDef();
            // event is required; a trigger without it throws and fails the whole file.
            t.event = o.get("event").getAsString().toUpperCase();
            if (o.has("eventClass")) t.eventClass = o.get("eventClass").getAsString();
            if (o.has("holderMethod")) t.holderMethod = o.get("holderMethod").getAsString();
            if (o.has("targetMethod")) t.targetMethod = o.get("targetMethod").getAsString();
            // Cooldown in seconds as a double; 0 means none.
            t.cooldown = o.has("cooldown") ? o.get("cooldown").getAsDouble() : 0.0;
            if (o.has("slots"))
                for (JsonElement e : o.getAsJsonArray("slots")) t.slots.add(e.getAsString().toUpperCase());

            // Handles are resolved as soon as the class and method names are known, before
            // conditions and actions are parsed.
            if(t.eventClass != null) t.initializeHandles();

            if (o.has("conditions"))
                for (JsonElement e : o.getAsJsonArray("conditions")) t.conditions.add(parseCond(e.getAsJsonObject()));
            if (o.has("actions"))
                for (JsonElement e : o.getAsJsonArray("actions")) t.actions.add(parseAction(e.getAsJsonObject()));
            return t;
        }

        private static ConditionDef parseCond(JsonObject o) {
            ConditionDef c = new ConditionDef();
            // type is required and uppercased. getAsString on an object or array value throws,
            // which fails the file.
            c.type = o.get("type").getAsString().toUpperCase();
            // Load every other key into params
            o.entrySet().stream()
                    .filter(e -> !e.getKey().equals("type"))
                    .forEach(e -> c.params.put(e.getKey(), e.getValue().getAsString()));
            return c;
        }

        private static ActionDef parseAction(JsonObject o) {
            ActionDef a = new ActionDef();
            a.type = o.get("type").getAsString().toUpperCase();
            o.entrySet().stream()
                    .filter(e -> !e.getKey().equals("type"))
                    .forEach(e -> a.params.put(e.getKey(), e.getValue().getAsString()));
            return a;
        }

        /**
         * Returns the string value of key, or def when the key is absent.
         */
        private static String get(JsonObject o, String key, String def) {
            return o.has(key) ? o.get(key).getAsString() : def;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // MATH EXPRESSION EVALUATOR
    // ─────────────────────────────────────────────────────────────────────────

    public static class ExpressionEvaluator {
        /**
         * Precedence from lowest to highest: ||, &&, one comparison, + and -, * / %, ^, unary -
         * and !, then numbers, names, calls and parentheses. Logical and comparison results are 1
         * or 0.
         */
        private final String            expr;
        private final Map<String,Double>vars;
        /**
         * Cursor into expr; each parse method advances it past what it consumed.
         */
        private       int               pos;
        /**
         * trim removes outer whitespace once; inner whitespace is skipped by ws as parsing goes.
         */
        private ExpressionEvaluator(String e, Map<String,Double> v){ expr=e.trim(); vars=v; pos=0; }
        /**
         * Blank input and any exception evaluate to 0, so a broken expression quietly yields zero.
         */
        public static double eval(String expr, Map<String,Double> vars){
            if(expr==null||expr.isBlank()) return 0;
            // Text the parser does not consume is ignored, so "2 3" evaluates to 2.
            try{ return new ExpressionEvaluator(expr,vars).parseOr(); }catch(Exception e){ return 0; }
        }
        /**
         * Returns 1 if either side is nonzero; both sides are always evaluated.
         */
        private double parseOr(){ double l=parseAnd(); while(look(2).equals("||")){pos+=2;double r=parseAnd();l=(l==0&&r==0)?0:1;} return l; }
        private double parseAnd(){ double l=parseCompare(); while(look(2).equals("&&")){pos+=2;double r=parseCompare();l=(l!=0&&r!=0)?1:0;} return l; }
        /**
         * Allows one comparison per level: "1 < 2 < 3" evaluates 1 < 2 and leaves "< 3" unread.
         */
        private double parseCompare(){
            double l=parseAddSub(); ws();
            // Two-character operators are tested first so that <= is not read as < followed by =.
            if(look(2).equals("<="))  {pos+=2;return l<=parseAddSub()?1:0;}
            if(look(2).equals(">="))  {pos+=2;return l>=parseAddSub()?1:0;}
            if(look(2).equals("=="))  {pos+=2;return l==parseAddSub()?1:0;}
            if(look(2).equals("!="))  {pos+=2;return l!=parseAddSub()?1:0;}
            if(look(1).equals("<"))   {pos++;  return l<parseAddSub()?1:0;}
            if(look(1).equals(">"))   {pos++;  return l>parseAddSub()?1:0;}
            return l;
        }
        private double parseAddSub(){
            double l=parseMulDiv();
            while(true){ws();
                if(atChar('+')){pos++;l+=parseMulDiv();}
                else if(atChar('-')){pos++;l-=parseMulDiv();}
                else break;}
            return l;
        }
        private double parseMulDiv(){
            double l=parsePow();
            while(true){ws();
                // Division by zero yields 0 instead of infinity. % is Java's remainder, which
                // keeps the sign of the left operand.
                if(atChar('*')){pos++;l*=parsePow();}
                else if(atChar('/')){pos++;double r=parsePow();l=r!=0?l/r:0;}
                else if(atChar('%')){pos++;l%=parsePow();}
                else break;}
            return l;
        }
        /**
         * Handles a single ^ between two unary operands, so 2^3 is 8, and -2^2 is (-2)^2 = 4
         * because the minus belongs to the left operand.
         */
        private double parsePow(){ double b=parseUnary(); ws(); if(atChar('^')){pos++;return Math.pow(b,parseUnary());} return b; }
        /**
         * ! maps 0 to 1 and anything else to 0. Unary operators apply to one primary, so negating
         * a sum needs parentheses, as in -(a+b).
         */
        private double parseUnary(){ ws(); if(atChar('-')){pos++;return -parsePrimary();} if(atChar('!')){pos++;return parsePrimary()==0?1:0;} return parsePrimary(); }
        private double parsePrimary(){
            ws();
            // Running out of input reads as 0, so "level *" evaluates to level * 0.
            if(pos>=expr.length()) return 0;
            char c=expr.charAt(pos);
            // A missing closing parenthesis is tolerated.
            if(c=='('){pos++;double v=parseOr();if(pos<expr.length()&&expr.charAt(pos)==')')pos++;return v;}
            if(Character.isDigit(c)||c=='.') return parseNumber();
            // Identifiers start with a letter or underscore. Followed by ( they are function
            // calls; otherwise they are constants or variables.
            if(Character.isLetter(c)||c=='_'){
                String name=parseIdent(); ws();
                if(pos<expr.length()&&expr.charAt(pos)=='('){
                    pos++; List<Double> a=new ArrayList<>();
                    // Arguments are full expressions separated by commas, and parsing stops at )
                    // or at the end of input.
                    while(pos<expr.length()&&expr.charAt(pos)!=')'){a.add(parseOr());ws();if(pos<expr.length()&&expr.charAt(pos)==',')pos++;}
                    if(pos<expr.length())pos++;
                    return callFn(name.toLowerCase(),a);
                }
                return switch(name.toLowerCase()){
                    case "true"->1; case "false"->0;
                    case "pi"->Math.PI; case "e"->Math.E;
                    // The lookup lowercases the name and unknown variables are 0. The constants
                    // above take priority, so a variable named e is never reached.
                    default->vars.getOrDefault(name.toLowerCase(),0.0);
                };
            }
            return 0;
        }
        /**
         * Functions given too few arguments return 0, extra arguments are ignored, and unknown
         * names also return 0.
         */
        private double callFn(String n, List<Double> a){
            return switch(n){
                case "min"   -> a.size()>=2?Math.min(a.get(0),a.get(1)):0;
                case "max"   -> a.size()>=2?Math.max(a.get(0),a.get(1)):0;
                case "abs"   -> a.size()>=1?Math.abs(a.get(0)):0;
                case "floor" -> a.size()>=1?Math.floor(a.get(0)):0;
                case "ceil"  -> a.size()>=1?Math.ceil(a.get(0)):0;
                // Math.round rounds halves up, so round(2.5) is 3 and round(-2.5) is -2.
                case "round" -> a.size()>=1?Math.round(a.get(0)):0;
                case "sqrt"  -> a.size()>=1?Math.sqrt(a.get(0)):0;
                case "pow"   -> a.size()>=2?Math.pow(a.get(0),a.get(1)):0;
                // log is the natural logarithm.
                case "log"   -> a.size()>=1?Math.log(a.get(0)):0;
                case "sin"   -> a.size()>=1?Math.sin(a.get(0)):0;
                case "cos"   -> a.size()>=1?Math.cos(a.get(0)):0;
                // clamp(x, lo, hi): clamp(7, 0, 5) is max(0, min(5, 7)) = 5.
                case "clamp" -> a.size()>=3?Math.max(a.get(1),Math.min(a.get(2),a.get(0))):0;
                // lerp(a, b, t): lerp(2, 10, 0.25) is 2 + 8 * 0.25 = 4.
                case "lerp"  -> a.size()>=3?a.get(0)+(a.get(1)-a.get(0))*a.get(2):0;
                // Draws a fresh value on every call, unlike the random variable.
                case "random"-> Math.random();
                default      -> 0;
            };
        }
        /**
         * Reads digits and dots greedily with no sign or exponent, so a malformed run such as
         * 1.2.3 becomes 0.
         */
        private double parseNumber(){
            int s=pos;
            while(pos<expr.length()&&(Character.isDigit(expr.charAt(pos))||expr.charAt(pos)=='.')) pos++;
            try{return Double.parseDouble(expr.substring(s,pos));}catch(NumberFormatException e){return 0;}
        }
        private String parseIdent(){
            int s=pos;
            while(pos<expr.length()&&(Character.isLetterOrDigit(expr.charAt(pos))||expr.charAt(pos)=='_')) pos++;
            return expr.substring(s,pos);
        }
        private void ws(){ while(pos<expr.length()&&Character.isWhitespace(expr.charAt(pos))) pos++; }
        /**
         * Peeks len characters after any whitespace without moving the cursor. Near the end it
         * returns an empty string, which matches no operator.
         */
        private String look(int len){
            int s=pos; ws();
            String r=pos+len<=expr.length()?expr.substring(pos,pos+len):"";
            pos=s; return r;
        }
        /**
         * Unlike look, this advances the cursor past whitespace before testing.
         */
        private boolean atChar(char c){ ws(); return pos<expr.length()&&expr.charAt(pos)==c; }
    }
}
