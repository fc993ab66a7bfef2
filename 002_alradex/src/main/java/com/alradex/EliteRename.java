/*
 * Lets players edit the item in their main hand through chat commands: display name, lore lines,
 * custom text for enchantment lines, and a copied attribute block, all written in MiniMessage
 * markup. onCommand sends each command to a cmd method. That method checks permission, fetches the
 * item with heldItem, snapshots it with pushUndo and then edits its meta. User lore and
 * enchantment labels are stored as JSON strings in the item's persistent data container. After
 * every edit, rebuildLoreOnMeta regenerates the visible lore from them, with labels above user
 * lines. Per-player undo snapshots live only in memory, and tab completion mirrors the same
 * routing and permission checks.
 */
package com.alradex;

import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance acts as plugin, executor and tab completer, so the keys and undo map it holds are
 * shared by every command and completion.
 */
public class EliteRename extends JavaPlugin implements CommandExecutor, TabCompleter {

    // -----------------------------------------------------------------------
    // Constants
    // -----------------------------------------------------------------------

    private static final MiniMessage MM   = MiniMessage.miniMessage();
    /**
     * Gson only encodes and decodes the two stored strings: a JSON object of enchantment labels
     * and a JSON array of lore lines.
     */
    private static final Gson        GSON = new Gson();

    // Shared message prefix — keeps all plugin messages visually consistent
    private static final String PREFIX =
            "<dark_gray>[<gradient:#9D4EDD:#C77DFF>EliteRename</gradient>]</dark_gray> ";

    // Permission nodes
    private static final String PERM_RENAME_PLAYER = "elr.rename.player";
    /**
     * Either this node or the one above unlocks /rename and its completions; see canRename.
     */
    private static final String PERM_RENAME         = "elr.rename";
    /**
     * Also gates /renameattr, because hiding attributes writes lines into user lore.
     */
    private static final String PERM_LORE           = "elr.lore";
    private static final String PERM_ENCHANT        = "elr.enchant";
    /**
     * Gates the read-only /iteminfo output and its completions.
     */
    private static final String PERM_INFO           = "elr.info";

    // -----------------------------------------------------------------------
    // State — assigned at onEnable(), not at field declaration
    // -----------------------------------------------------------------------

    // PDC keys, constructed in onEnable()
    private NamespacedKey KEY_ENCHANT_LABELS;
    /**
     * Both keys hold plain strings. Labels are a JSON object keyed by the full enchantment key,
     * and user lore is a JSON array of MiniMessage lines. They are null until onEnable, so no
     * helper may run before the plugin is enabled.
     */
    private NamespacedKey KEY_USER_LORE;

    // One undo stack per player — cleared when undo detects a different item type
    private final Map<UUID, Deque<ItemStack>> undoStacks = new HashMap<>();
    /**
     * Cap on snapshots per player; pushUndo drops the oldest once a sixth is pushed.
     */
    private static final int MAX_UNDO = 5;

    // Valid /iteminfo field names — used by tab completion and help output
    private static final List<String> INFO_FIELDS = List.of(
            "all", "name", "lore", "enchants", "enchlabels",
            "flags", "durability", "custommodeldata", "unbreakable", "material"
    );

    // -----------------------------------------------------------------------
    // Lifecycle
    // -----------------------------------------------------------------------

    @Override
    public void onEnable() {
        // Construct NamespacedKeys for this plugin
        KEY_ENCHANT_LABELS = new NamespacedKey(this, "enchant_labels");
        // Keys use this plugin's namespace, so data stored under them is found only through these
        // same key names.
        KEY_USER_LORE      = new NamespacedKey(this, "user_lore");

        for (String name : List.of(
                "rename", "setlore", "addlore",
                "removelore", "clearlore", "enchlabel", "iteminfo",
                "renameattr")) {
            // getCommand returns null for a name the plugin never declared; that command is
            // skipped instead of failing startup.
            PluginCommand cmd = getCommand(name);
            if (cmd != null) {
                // The same instance handles every listed command and tells them apart by name in
                // onCommand.
                cmd.setExecutor(this);
                cmd.setTabCompleter(this);
            }
        }
        getLogger().info("EliteRename enabled. Identity theft has never been this legal.");
    }

    @Override
    public void onDisable() {
        // Undo history is kept only in memory, so clearing it here means snapshots never survive a
        // reload or restart.
        undoStacks.clear();
    }

    // -----------------------------------------------------------------------
    // Command routing
    // -----------------------------------------------------------------------

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Every command works on a held item, so senders that are not players are turned away.
        if (!(sender instanceof Player player)) {
            msg(sender, "<red>This command is in-game only.");
            return true;
        }

        // getName is the registered command name, not the alias typed, so aliases reach the same
        // handler.
        switch (cmd.getName().toLowerCase()) {
            case "rename"      -> cmdRename(player, args);
            case "setlore"     -> cmdSetLore(player, args);
            case "addlore"     -> cmdAddLore(player, args);
            case "removelore"  -> cmdRemoveLore(player, args);
            case "clearlore"   -> cmdClearLore(player);
            case "enchlabel"   -> cmdEnchLabel(player, args);
            case "iteminfo"    -> cmdItemInfo(player, args);
            case "renameattr"  -> cmdRenameAttr(player, args);
        }
        // Returning true for every case keeps the server from also printing the declared usage
        // text.
        return true;
    }

    // -----------------------------------------------------------------------
    // /rename  <text...>  |  reset  |  undo  |  steal
    // -----------------------------------------------------------------------

    private void cmdRename(Player player, String[] args) {
        // Permission is checked before the held item, so a player without rights gets only the
        // permission message.
        if (!canRename(player)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        // With no arguments, the help text is shown and nothing is snapshotted or changed.
        if (args.length == 0) { sendRenameHelp(player); return; }

        // Only the first word is matched against the subcommands, so a name consisting of exactly
        // reset, undo or steal cannot be set.
        switch (args[0].toLowerCase()) {
            case "reset" -> {
                pushUndo(player, item);
                // A null display name removes the custom name, and the client falls back to the
                // material's own name.
                item.editMeta(m -> m.displayName(null));
                msg(player, "<green>Reset <white>" + matName(item) + "</white> to its default name.");
            }
            case "undo" -> cmdUndo(player, item);
            case "steal" -> cmdSteal(player, item);
            default -> {
                // The whole argument list becomes the name and is parsed as MiniMessage, so tags
                // such as a gradient style the name; the chat echo parses the same text again
                // inside the prefix.
                String text = String.join(" ", args);
                pushUndo(player, item);
                item.editMeta(m -> m.displayName(MM.deserialize(text)));
                msg(player, "<green>Renamed to: " + text);
            }
        }
    }

    // -----------------------------------------------------------------------
    // /renameattr <true|false>
    // -----------------------------------------------------------------------

    private void cmdRenameAttr(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        // Exactly one argument is accepted, and it must be true or false in any letter case.
        if (args.length != 1 || !(args[0].equalsIgnoreCase("true") || args[0].equalsIgnoreCase("false"))) {
            usage(player, "/renameattr <true|false>");
            return;
        }

        boolean hide = args[0].equalsIgnoreCase("true");
        pushUndo(player, item);
        item.editMeta(m -> {
            if (hide) {
                // Testing the flag first keeps a repeated "true" from appending a second stat
                // block; injectFakeAttributes also skips when a block is already present.
                if (!m.hasItemFlag(ItemFlag.HIDE_ATTRIBUTES)) {
                    m.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                    // Copy the hidden attribute stats into editable user lore
                    injectFakeAttributes(item, m);
                    // injectFakeAttributes wrote only the stored user lore; this rebuild copies it
                    // into the visible lore together with any enchantment labels.
                    rebuildLoreOnMeta(m, getEnchantLabels(m));
                    msg(player, "<green>Attributes hidden and copied to lore for editing.");
                } else {
                    msg(player, "<yellow>Attributes are already hidden.");
                }
            } else {
                // Showing attributes again leaves the copied stat lines in user lore, so both the
                // vanilla block and the copied block appear until the player removes lines.
                m.removeItemFlags(ItemFlag.HIDE_ATTRIBUTES);
                rebuildLoreOnMeta(m, getEnchantLabels(m));
                msg(player, "<green>Vanilla attributes restored. <gray>(Copied lore lines remain; use /removelore to delete them).</gray>");
            }
        });
    }

    /**
     * Appends a "When in Main Hand" stat block to the user lore, mimicking the
     * vanilla attribute tooltip. Skipped if such a block is already present.
     */
    private void injectFakeAttributes(ItemStack item, ItemMeta meta) {
        // The existing-block test is a substring search over all user lines serialized to
        // MiniMessage and joined, so the header is found even when wrapped in style tags.
        List<Component> userLore = getUserLore(meta);
        String serializedLore = userLore.stream()
                .map(MM::serialize)
                .collect(Collectors.joining());
        if (serializedLore.contains("When in Main Hand:")) return;

        // A blank line separates the block from existing lore, and is skipped when the lore was
        // empty so the header becomes line one.
        if (!userLore.isEmpty()) userLore.add(Component.empty());
        userLore.add(MM.deserialize("<!italic><gray>When in Main Hand:"));

        // Player base values: 1 attack damage, 4 attack speed
        double damage = 1.0;
        double speed = 4.0;
        // Modifiers set on the meta replace the material defaults entirely; the defaults are
        // looked up, for the main-hand slot only, when the meta carries none.
        Multimap<Attribute, AttributeModifier> modifiers = meta.hasAttributeModifiers()
                ? meta.getAttributeModifiers()
                : item.getType().getDefaultAttributeModifiers(EquipmentSlot.HAND);
        if (modifiers != null) {
            if (modifiers.containsKey(Attribute.ATTACK_DAMAGE)) {
                for (AttributeModifier mod : modifiers.get(Attribute.ATTACK_DAMAGE)) {
                    // Each modifier's amount is added whatever its slot or operation. For example,
                    // modifiers of +6 damage and -2.4 speed give 1+6=7 and 4-2.4=1.6.
                    damage += mod.getAmount();
                }
            }
            if (modifiers.containsKey(Attribute.ATTACK_SPEED)) {
                for (AttributeModifier mod : modifiers.get(Attribute.ATTACK_SPEED)) {
                    speed += mod.getAmount();
                }
            }
        }

        // A stat gets a line only when it differs from the bare-hand base: damage must exceed 1
        // and speed must differ from 4, so an item without modifiers gets only the header.
        if (damage > 1.0) {
            userLore.add(MM.deserialize("<!italic><dark_green> " + formatStat(damage) + " Attack Damage"));
        }
        if (speed != 4.0) {
            userLore.add(MM.deserialize("<!italic><dark_green> " + formatStat(speed) + " Attack Speed"));
        }
        // This writes only to the data container; the caller must rebuild the visible lore
        // afterwards.
        setUserLore(meta, userLore);
    }

    // Whole numbers without decimals, everything else with one decimal place
    private String formatStat(double stat) {
        // The cast test decides the format: 7.0 equals (long) 7.0 and prints "7", while 1.6 fails
        // it and goes through %.1f, which rounds to one place and uses the default locale's
        // decimal mark.
        return stat == (long) stat
                ? String.format("%d", (long) stat)
                : String.format("%.1f", stat);
    }

    // /rename undo — roll back the last mutation made to this item this session
    private void cmdUndo(Player player, ItemStack item) {
        // Stacks are keyed by player, not by item, so the newest snapshot may come from whatever
        // item was edited last.
        Deque<ItemStack> stack = undoStacks.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) {
            msg(player, "<yellow>Nothing to undo — no states recorded this session. Live with your choices.");
            return;
        }
        // Guard against undo stack being applied to a different item type
        ItemStack prev = stack.pop();
        // Only the material is compared, so a snapshot still applies to a different item of the
        // same type.
        if (prev.getType() != item.getType()) {
            msg(player, "<red>Undo mismatch — you swapped to a different item. Undo stack cleared.");
            stack.clear();
            return;
        }
        // Restore the name, lore, flags and plugin data that the commands edit
        ItemMeta prevMeta = prev.getItemMeta();
        if (prevMeta != null) {
            item.editMeta(m -> restoreEditableState(m, prevMeta));
        }
        // For example, three snapshots followed by one undo leaves two and reports "2 undos
        // remaining".
        int remaining = stack.size();
        msg(player, "<green>Rolled back one state. <gray>("
                + remaining + " undo" + (remaining == 1 ? "" : "s") + " remaining this session)");
    }

    // Copies only the fields the plugin's commands change from one meta onto another
    private void restoreEditableState(ItemMeta target, ItemMeta source) {
        // An unnamed snapshot yields null, which clears any name added after the snapshot was
        // taken.
        target.displayName(source.hasDisplayName() ? source.displayName() : null);
        // The visible lore is copied exactly, label lines included, rather than rebuilt from the
        // stored data.
        target.lore(source.lore());
        // Only the two flags the commands change are synced; every other flag on the target is
        // left alone.
        for (ItemFlag flag : List.of(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS)) {
            if (source.hasItemFlag(flag)) target.addItemFlags(flag);
            else target.removeItemFlags(flag);
        }
        // Keys absent from the snapshot are removed from the target; otherwise labels or lore
        // stored after the snapshot would survive undo and reappear on the next rebuild.
        for (NamespacedKey key : List.of(KEY_USER_LORE, KEY_ENCHANT_LABELS)) {
            String value = source.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (value != null) target.getPersistentDataContainer().set(key, PersistentDataType.STRING, value);
            else target.getPersistentDataContainer().remove(key);
        }
    }

    // /rename steal — copy name + plugin lore from the offhand item to the held item
    private void cmdSteal(Player player, ItemStack item) {
        ItemStack offhand = player.getInventory().getItemInOffHand();
        // An empty offhand slot reads as air, not null.
        if (offhand.getType().isAir()) {
            msg(player, "<red>Hold the item you want to steal from in your offhand.");
            return;
        }

        ItemMeta offMeta = offhand.getItemMeta();
        if (offMeta == null) {
            msg(player, "<red>That item has no metadata worth stealing.");
            return;
        }

        // The snapshot is taken only after both offhand checks pass, so a failed steal leaves the
        // undo stack untouched.
        pushUndo(player, item);

        // Pull name from offhand
        Component stolenName = offMeta.hasDisplayName() ? offMeta.displayName() : null;

        // Pull plugin lore — prefer PDC source (preserves what the user actually typed)
        // fall back to the live lore list if that comes up empty
        List<Component> stolenLore = getUserLore(offMeta);
        // getUserLore already seeds from the visible lore when no stored entry exists. This branch
        // therefore runs only when a stored entry decodes empty while the visible lore still has
        // lines, and those lines are then copied as user lore.
        if (stolenLore.isEmpty() && offMeta.lore() != null && !offMeta.lore().isEmpty()) {
            stolenLore = new ArrayList<>(offMeta.lore());
        }
        // The lambda needs an effectively final reference because stolenLore may be reassigned
        // above.
        final List<Component> finalLore = stolenLore;

        item.editMeta(m -> {
            // This is null when the offhand item has no custom name, so stealing from an unnamed
            // item clears the held item's name.
            m.displayName(stolenName);
            // Only user lore is replaced; the held item's own enchantment labels stay and are
            // drawn above the stolen lines.
            setUserLore(m, finalLore);
            // Rebuild so display lore reflects the stolen source correctly
            rebuildLoreOnMeta(m, getEnchantLabels(m));
        });

        msg(player, "<green>Identity stolen from <white>" + matName(offhand) + "</white>. "
                + "<dark_gray>(Identity theft is a crime. This is a game.)");
    }

    // -----------------------------------------------------------------------
    // /setlore <line> <text...>
    // -----------------------------------------------------------------------

    private void cmdSetLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        if (args.length < 2) {
            usage(player, "/setlore <line> <text...>");
            msg(player, "<gray>Tip: <white>\\<!italic></white> prevents vanilla italic styling.");
            return;
        }

        int lineNum;
        try { lineNum = Integer.parseInt(args[0]); }
        catch (NumberFormatException e) { msg(player, "<red>Line must be an integer."); return; }
        // Line numbers are 1-based for players and are converted to a 0-based index below.
        if (lineNum < 1) { msg(player, "<red>Line number must be ≥ 1."); return; }

        // Always operate on user lore (PDC), not the full display lore list
        List<Component> userLore = getUserLore(item.getItemMeta());
        int idx = lineNum - 1;

        if (idx > userLore.size()) {
            msg(player, "<red>Line " + lineNum + " is out of range — item has "
                    + userLore.size() + " line(s). Use line " + (userLore.size() + 1) + " to append.");
            return;
        }

        // The text starts at the second argument because the first is the line number.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // The snapshot is taken after validation, so rejected input never fills the undo stack.
        pushUndo(player, item);

        if (idx == userLore.size()) {
            userLore.add(MM.deserialize(text));
        } else {
            userLore.set(idx, MM.deserialize(text));
        }

        // setUserLore must run before the rebuild, because rebuildLoreOnMeta reads user lore back
        // from the data container.
        item.editMeta(m -> {
            setUserLore(m, userLore);
            // Rebuild full lore: enchant labels first, then user lore
            rebuildLoreOnMeta(m, getEnchantLabels(m));
        });
        msg(player, "<green>Set lore line <white>" + lineNum + "</white>: " + text);
    }

    // -----------------------------------------------------------------------
    // /addlore <text...>
    // -----------------------------------------------------------------------

    private void cmdAddLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        if (args.length == 0) { usage(player, "/addlore <text...>"); return; }

        List<Component> userLore = getUserLore(item.getItemMeta());
        int newLine = userLore.size() + 1;
        String text = String.join(" ", args);
        userLore.add(MM.deserialize(text));

        // The list was already extended, but it belongs to a meta copy, so the clone taken here
        // still holds the pre-edit item.
        pushUndo(player, item);
        item.editMeta(m -> {
            setUserLore(m, userLore);
            rebuildLoreOnMeta(m, getEnchantLabels(m));
        });
        msg(player, "<green>Added lore line <white>" + newLine + "</white>: " + text);
    }

    // -----------------------------------------------------------------------
    // /removelore <line>
    // -----------------------------------------------------------------------

    private void cmdRemoveLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        if (args.length < 1) { usage(player, "/removelore <line>"); return; }

        int lineNum;
        try { lineNum = Integer.parseInt(args[0]); }
        catch (NumberFormatException e) { msg(player, "<red>Line must be an integer."); return; }

        List<Component> userLore = getUserLore(item.getItemMeta());
        if (userLore.isEmpty()) { msg(player, "<yellow>This item has no lore."); return; }

        // The valid range is 1 to size; with 2 lines, 0 and 3 are both rejected.
        if (lineNum < 1 || lineNum > userLore.size()) {
            msg(player, "<red>Line " + lineNum + " doesn't exist — item has "
                    + userLore.size() + " line(s).");
            return;
        }

        pushUndo(player, item);
        // The primitive int argument selects List.remove by index, not removal by value.
        userLore.remove(lineNum - 1);
        item.editMeta(m -> {
            setUserLore(m, userLore);
            rebuildLoreOnMeta(m, getEnchantLabels(m));
        });
        msg(player, "<green>Removed lore line <white>" + lineNum + "</white>.");
    }

    // -----------------------------------------------------------------------
    // /clearlore
    // -----------------------------------------------------------------------

    private void cmdClearLore(Player player) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        List<Component> userLore = getUserLore(item.getItemMeta());
        // Only stored or seeded user lore counts; an item showing only label lines is reported as
        // having none.
        if (userLore.isEmpty()) { msg(player, "<yellow>This item has no user lore."); return; }

        int size = userLore.size();
        pushUndo(player, item);
        item.editMeta(m -> {
            // An empty JSON array is stored instead of deleting the key. With the key gone,
            // getUserLore would reseed from the visible lore and pull label lines back in as user
            // lore.
            setUserLore(m, Collections.emptyList());
            rebuildLoreOnMeta(m, getEnchantLabels(m));
        });
        msg(player, "<green>Cleared <white>" + size + "</white> lore line(s) from <white>"
                + matName(item) + "</white>.");
    }

    // -----------------------------------------------------------------------
    // /enchlabel <enchant> [<text...> | reset]
    // -----------------------------------------------------------------------

    private void cmdEnchLabel(Player player, String[] args) {
        if (!player.hasPermission(PERM_ENCHANT)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        // Maps each enchantment on the item to its level; only these enchantments can be labelled.
        Map<Enchantment, Integer> enchants = item.getEnchantments();

        // No args — show enchantments on this item
        if (args.length == 0) {
            if (enchants.isEmpty()) {
                msg(player, "<red>This item has no enchantments to label.");
            } else {
                usage(player, "/enchlabel <enchant> [<text...> | reset]");
                msg(player, "<gray>Enchantments on this item:");
                // Each entry shows the bare key, a readable name and a Roman level, such as
                // sharpness — Sharpness V.
                enchants.forEach((e, lvl) -> msg(player,
                        "  <aqua>" + e.getKey().getKey() + "</aqua> <gray>— "
                                + enchDisplayName(e) + " " + toRoman(lvl)));
            }
            return;
        }

        // Accepts a bare key or a namespaced one; see resolveEnchantment.
        Enchantment ench = resolveEnchantment(args[0]);
        if (ench == null) {
            msg(player, "<red>Unknown enchantment: <white>" + args[0]
                    + " <gray>— use <white>/iteminfo enchants</white> to see valid keys.");
            return;
        }

        if (!enchants.containsKey(ench)) {
            msg(player, "<red>This item doesn't have <white>"
                    + enchDisplayName(ench) + "</white>.");
            return;
        }

        // Just enchant name, no text — show current label
        if (args.length == 1) {
            Map<String, String> labels = getEnchantLabels(item.getItemMeta());
            // Labels are stored under the full namespaced key, for example minecraft:sharpness,
            // not under the short form the player typed.
            String current = labels.get(ench.getKey().toString());
            if (current != null) {
                msg(player, "<gray>Current label for <white>"
                        + enchDisplayName(ench) + "</white>: " + current);
            } else {
                msg(player, "<gray><white>" + enchDisplayName(ench)
                        + "</white> is using its default display.");
            }
            usage(player, "/enchlabel " + args[0] + " <text...>  <dark_gray>|  <white>/enchlabel "
                    + args[0] + " reset");
            return;
        }

        // "reset" is matched only as the word directly after the enchantment name, in any letter
        // case.
        if (args[1].equalsIgnoreCase("reset")) {
            pushUndo(player, item);
            item.editMeta(m -> {
                // Storing the user lore before touching labels pins it. If the item had no stored
                // lore, getUserLore seeded it from the visible lore, and saving it now stops later
                // reads from picking up label lines that the rebuild adds.
                setUserLore(m, getUserLore(m));
                Map<String, String> labels = getEnchantLabels(m);
                labels.remove(ench.getKey().toString());
                setEnchantLabels(m, labels);
                // HIDE_ENCHANTS is dropped only once no label remains, since any remaining label
                // still stands in for the vanilla lines.
                if (labels.isEmpty()) m.removeItemFlags(ItemFlag.HIDE_ENCHANTS);
                rebuildLoreOnMeta(m, labels);
            });
            msg(player, "<green>Reset <white>" + enchDisplayName(ench)
                    + "</white> to its default display.");
            return;
        }

        // Set custom display label
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        pushUndo(player, item);
        item.editMeta(m -> {
            // Same pinning of user lore as in the reset branch, for the same reason.
            setUserLore(m, getUserLore(m));
            Map<String, String> labels = getEnchantLabels(m);
            labels.put(ench.getKey().toString(), text);
            setEnchantLabels(m, labels);
            // Hide the raw line in the vanilla tooltip — we render it in lore instead
            m.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            rebuildLoreOnMeta(m, labels);
        });
        msg(player, "<green>Labeled <white>" + enchDisplayName(ench) + "</white> as: " + text);
    }

    // -----------------------------------------------------------------------
    // /iteminfo [field]
    // -----------------------------------------------------------------------

    private void cmdItemInfo(Player player, String[] args) {
        if (!player.hasPermission(PERM_INFO)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        // The field name is matched in lowercase, and no argument means all.
        String field = args.length > 0 ? args[0].toLowerCase() : "all";
        // The meta may be null; each branch that reads it handles that case itself.
        ItemMeta meta = item.getItemMeta();

        switch (field) {
            case "all" -> {
                msg(player, "<dark_gray>━━━ <gradient:#9D4EDD:#C77DFF>Item Metadata</gradient> <dark_gray>— <white>"
                        + matName(item) + " <dark_gray>━━━");
                // Delegate to every sub-field except all (avoid infinite recursion)
                for (String f : INFO_FIELDS) {
                    // Each field is printed by a recursive call with a one-element argument array,
                    // so the early returns inside branches end only that inner call.
                    if (!f.equals("all")) cmdItemInfo(player, new String[]{f});
                }
                // Undo stack depth
                Deque<ItemStack> us = undoStacks.get(player.getUniqueId());
                // A player who never edited anything has no stack, which is reported as zero.
                int uSize = us != null ? us.size() : 0;
                msg(player, "<gray>Undo states: <white>" + uSize + " / " + MAX_UNDO
                        + (uSize > 0 ? " <dark_gray>(/rename undo)" : " <dark_gray>(nothing to undo)"));
                msg(player, "<dark_gray>\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501");
            }
            case "name" -> {
                if (meta == null || !meta.hasDisplayName()) {
                    msg(player, "<gray>Name: <white>(default — " + matName(item) + ")");
                } else {
                    msg(player, "<gray>Name: <white>" + MM.serialize(meta.displayName()));
                }
            }
            case "lore" -> {
                List<Component> userLore = getUserLore(meta);
                // In an "all" run, this return ends only the lore section and the loop moves on to
                // the next field.
                if (userLore.isEmpty()) { msg(player, "<gray>User lore: <white>(none)"); return; }
                msg(player, "<gray>User lore (<white>" + userLore.size() + "</white> line(s)):");
                for (int i = 0; i < userLore.size(); i++) {
                    msg(player, "  <dark_gray>" + (i + 1) + ".</dark_gray> "
                            + MM.serialize(userLore.get(i)));
                }
            }
            case "enchants" -> {
                Map<Enchantment, Integer> enchants = item.getEnchantments();
                if (enchants.isEmpty()) { msg(player, "<gray>Enchants: <white>(none)"); return; }
                msg(player, "<gray>Enchantments (<white>" + enchants.size() + "</white>):");
                enchants.forEach((e, lvl) -> msg(player, "  <aqua>" + e.getKey().getKey()
                        + "</aqua> <gray>Lv." + lvl + " <dark_gray>— /enchlabel "
                        + e.getKey().getKey() + " <text>"));
            }
            case "enchlabels" -> {
                Map<String, String> labels = getEnchantLabels(meta);
                if (labels.isEmpty()) { msg(player, "<gray>Custom enchant labels: <white>(none)"); return; }
                msg(player, "<gray>Custom enchant labels (<white>" + labels.size() + "</white>):");
                labels.forEach((k, v) -> msg(player,
                        "  <aqua>" + k + "</aqua> <dark_gray>→ " + v));
            }
            case "flags" -> {
                if (meta == null) { msg(player, "<gray>Flags: <white>(none)"); return; }
                Set<ItemFlag> flags = meta.getItemFlags();
                if (flags.isEmpty()) { msg(player, "<gray>Flags: <white>(none)"); return; }
                msg(player, "<gray>Item flags (<white>" + flags.size() + "</white>):");
                flags.forEach(f -> msg(player, "  <white>" + f.name()));
            }
            case "durability" -> {
                // Both a damageable meta and a positive maximum are required; anything else is
                // reported as not applicable.
                if (!(meta instanceof Damageable dmg)
                        || item.getType().getMaxDurability() <= 0) {
                    msg(player, "<gray>Durability: <white>(not applicable)");
                    return;
                }
                int max    = item.getType().getMaxDurability();
                int damage = dmg.getDamage();
                // Remaining durability is maximum minus damage: a maximum of 250 with 40 damage
                // shows 210 / 250.
                msg(player, "<gray>Durability: <white>" + (max - damage)
                        + " / " + max + " <dark_gray>(" + damage + " damage taken)");
            }
            case "custommodeldata" -> {
                if (meta == null || !meta.hasCustomModelData()) {
                    msg(player, "<gray>Custom Model Data: <white>(none)");
                } else {
                    msg(player, "<gray>Custom Model Data: <white>" + meta.getCustomModelData());
                }
            }
            // A missing meta reads as not unbreakable.
            case "unbreakable" -> msg(player, "<gray>Unbreakable: <white>"
                    + (meta != null && meta.isUnbreakable()));
            case "material" -> {
                msg(player, "<gray>Material key: <white>" + item.getType().getKey());
                msg(player, "<gray>Display name: <white>" + matName(item));
                msg(player, "<gray>Stack size: <white>" + item.getAmount()
                        + " <dark_gray>/ " + item.getType().getMaxStackSize());
            }
            default -> {
                msg(player, "<red>Unknown field: <white>" + field);
                msg(player, "<gray>Valid fields: <white>"
                        + String.join(", ", INFO_FIELDS));
            }
        }
    }

    // -----------------------------------------------------------------------
    // Tab completion
    // -----------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Non-players get no suggestions, matching the refusal in onCommand.
        if (!(sender instanceof Player player)) return List.of();
        return switch (cmd.getName().toLowerCase()) {
            case "rename"     -> tabRename(player, args);
            case "setlore"    -> tabSetLore(player, args);
            case "addlore"    -> tabAddLore(player, args);
            case "removelore" -> tabRemoveLore(player, args);
            case "enchlabel"  -> tabEnchLabel(player, args);
            case "iteminfo"   -> tabItemInfo(player, args);
            case "renameattr" -> tabRenameAttr(player, args);
            default           -> List.of();
        };
    }

    private List<String> tabRename(Player player, String[] args) {
        // Completion uses the same permission as execution, so players without access see no
        // options.
        if (!canRename(player)) return List.of();
        if (args.length != 1) return List.of();
        List<String> opts = new ArrayList<>(List.of("reset", "undo", "steal"));
        // Offer the current display name as a starting template (serialized as MiniMessage)
        ItemStack item = player.getInventory().getItemInMainHand();
        if (!item.getType().isAir()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                // The current name is offered serialized to MiniMessage, so it can be edited as
                // markup instead of retyped.
                opts.add(MM.serialize(meta.displayName()));
            }
        }
        return filter(opts, args[0]);
    }

    private List<String> tabRenameAttr(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) return List.of();
        if (args.length == 1) return filter(List.of("true", "false"), args[0]);
        return List.of();
    }

    private List<String> tabSetLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) return List.of();
        // The next free line number is also offered here, so appending can be picked.
        if (args.length == 1) return filter(userLoreLineNumbers(player, true), args[0]);
        // Second arg tab-complete: pre-fill with the current line's text if editing, empty otherwise
        if (args.length == 2) return currentUserLoreLineText(player, args[0]);
        return List.of();
    }

    private List<String> tabAddLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) return List.of();
        if (args.length == 1) {
            // Only the first word gets style-tag suggestions; later words complete to nothing.
            return filter(List.of(
                    "<!italic>", "<bold>", "<italic>", "<obfuscated>",
                    "<gradient:red:gold>", "<gradient:#9D4EDD:#C77DFF>",
                    "<aqua>", "<white>", "<gray>", "<dark_gray>",
                    "<red>", "<green>", "<yellow>", "<gold>"
            ), args[0]);
        }
        return List.of();
    }

    private List<String> tabRemoveLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) return List.of();
        // Only existing line numbers are offered, since removing past the end is refused.
        if (args.length == 1) return filter(userLoreLineNumbers(player, false), args[0]);
        return List.of();
    }

    private List<String> tabEnchLabel(Player player, String[] args) {
        if (!player.hasPermission(PERM_ENCHANT)) return List.of();
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) return List.of();

        if (args.length == 1) {
            // Enchantment keys are offered without their namespace, for example sharpness.
            return filter(item.getEnchantments().keySet().stream()
                    .map(e -> e.getKey().getKey())
                    .collect(Collectors.toList()), args[0]);
        }
        if (args.length == 2) {
            Enchantment ench = resolveEnchantment(args[0]);
            if (ench == null) return List.of();
            // The current label, when one is set, is offered so it can be edited.
            List<String> opts = new ArrayList<>(List.of("reset"));
            Map<String, String> labels = getEnchantLabels(item.getItemMeta());
            String cur = labels.get(ench.getKey().toString());
            if (cur != null) opts.add(cur);
            return filter(opts, args[1]);
        }
        return List.of();
    }

    private List<String> tabItemInfo(Player player, String[] args) {
        if (!player.hasPermission(PERM_INFO)) return List.of();
        if (args.length == 1) return filter(INFO_FIELDS, args[0]);
        return List.of();
    }

    // -----------------------------------------------------------------------
    // PDC helpers
    // -----------------------------------------------------------------------

    private Map<String, String> getEnchantLabels(ItemMeta meta) {
        // Every path returns a new mutable map, so callers may change it and pass it back to
        // setEnchantLabels.
        if (meta == null) return new HashMap<>();
        String json = meta.getPersistentDataContainer()
                .get(KEY_ENCHANT_LABELS, PersistentDataType.STRING);
        if (json == null) return new HashMap<>();
        try {
            Map<String, String> map = new HashMap<>();
            GSON.fromJson(json, JsonObject.class)
                    .entrySet()
                    .forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
            return map;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private void setEnchantLabels(ItemMeta meta, Map<String, String> labels) {
        JsonObject obj = new JsonObject();
        // The whole object is rewritten on every call, and an empty map is stored as "{}" rather
        // than removing the key.
        labels.forEach(obj::addProperty);
        meta.getPersistentDataContainer()
                .set(KEY_ENCHANT_LABELS, PersistentDataType.STRING, obj.toString());
    }

    private List<Component> getUserLore(ItemMeta meta) {
        if (meta == null) return new ArrayList<>();
        String json = meta.getPersistentDataContainer()
                .get(KEY_USER_LORE, PersistentDataType.STRING);
        // An absent key and an empty array differ: absent seeds from the visible lore, which may
        // already contain label lines, while "[]" means no user lore.
        if (json == null) {
            // No PDC data yet — seed from whatever is currently in the lore field
            return meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        }
        try {
            List<Component> list = new ArrayList<>();
            GSON.fromJson(json, JsonArray.class)
                    .forEach(e -> list.add(MM.deserialize(e.getAsString())));
            return list;
        } catch (Exception e) {
            // A decoding failure is treated as no user lore.
            return new ArrayList<>();
        }
    }

    private void setUserLore(ItemMeta meta, List<Component> lore) {
        JsonArray arr = new JsonArray();
        // Lines are stored as MiniMessage text, the same form /iteminfo and tab completion show to
        // players.
        lore.forEach(c -> arr.add(MM.serialize(c)));
        meta.getPersistentDataContainer()
                .set(KEY_USER_LORE, PersistentDataType.STRING, arr.toString());
    }

    /**
     * Rebuilds the full item lore list from scratch:
     * enchantment labels first (so they always appear above user-written lore),
     * then user-authored lore lines.
     *
     * Always call this after any mutation of user lore or enchant labels —
     * never manipulate meta.lore() piecemeal, which would corrupt ordering.
     */
    private void rebuildLoreOnMeta(ItemMeta meta, Map<String, String> enchLabels) {
        List<Component> full = new ArrayList<>();

        // Without labels, the visible lore is just the user lore.
        if (!enchLabels.isEmpty()) {
            Map<Enchantment, Integer> itemEnchants = meta.getEnchants();
            // Only render a label line if the item actually still has that enchant
            for (Map.Entry<String, String> entry : enchLabels.entrySet()) {
                // A label is drawn only when its stored key string matches an enchantment key
                // still on the meta; a label for a removed enchantment stays stored but is not
                // shown.
                boolean exists = itemEnchants.keySet().stream()
                        .anyMatch(e -> e.getKey().toString().equals(entry.getKey()));
                if (exists) {
                    // Label lines are forced to non-italic gray and follow the HashMap's iteration
                    // order, not the order they were set.
                    full.add(MM.deserialize("<!italic><gray>" + entry.getValue()));
                }
            }
        }

        // User lore is read back from the data container, which is why every caller stores it
        // before rebuilding.
        full.addAll(getUserLore(meta));

        // Null clears the lore field cleanly when there's nothing to show
        meta.lore(full.isEmpty() ? null : full);
    }

    // -----------------------------------------------------------------------
    // Undo stack
    // Call pushUndo(player, item) BEFORE modifying item — it snapshots the
    // pre-mutation state so undo can restore it.
    // -----------------------------------------------------------------------

    private void pushUndo(Player player, ItemStack item) {
        // One deque per player is created on first use and keyed by UUID, not by player name.
        Deque<ItemStack> stack = undoStacks.computeIfAbsent(
                player.getUniqueId(), k -> new ArrayDeque<>());
        // The clone captures the pre-edit state at the head of the deque, where cmdUndo pops
        // first. For example, a sixth push drops the oldest snapshot from the tail.
        stack.push(item.clone());
        while (stack.size() > MAX_UNDO) stack.pollLast();
    }

    // -----------------------------------------------------------------------
    // Validation & lookup helpers
    // -----------------------------------------------------------------------

    private boolean canRename(Player p) {
        // Either rename permission is enough; the two nodes are not told apart anywhere.
        return p.hasPermission(PERM_RENAME_PLAYER) || p.hasPermission(PERM_RENAME);
    }

    /** Returns the item in the player's main hand, or null (with an error message) if empty. */
    private ItemStack heldItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty hand reads as air. The null return tells the caller to stop, because the error
        // message has already been sent.
        if (item.getType().isAir()) {
            msg(player, "<red>Hold an item in your main hand first.");
            return null;
        }
        return item;
    }

    private List<String> userLoreLineNumbers(Player player, boolean includeNext) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) return List.of();
        List<Component> lore = getUserLore(item.getItemMeta());
        // With 2 user lines this yields 1, 2, 3 for setlore and 1, 2 for removelore.
        int max = includeNext ? lore.size() + 1 : lore.size();
        List<String> nums = new ArrayList<>();
        for (int i = 1; i <= max; i++) nums.add(String.valueOf(i));
        return nums;
    }

    /** Pre-fills the second tab argument with the current text of the targeted lore line. */
    private List<String> currentUserLoreLineText(Player player, String lineArg) {
        try {
            // Input that is not a number lands in the catch and yields no suggestion.
            int idx = Integer.parseInt(lineArg) - 1;
            ItemStack item = player.getInventory().getItemInMainHand();
            List<Component> lore = getUserLore(item.getItemMeta());
            // Only an existing line is pre-filled; the append slot gets nothing.
            if (idx >= 0 && idx < lore.size()) {
                return List.of(MM.serialize(lore.get(idx)));
            }
        } catch (NumberFormatException ignored) {
        }
        return List.of();
    }

    /**
     * Resolves an enchantment from user input, accepting:
     * - Short name:      bane_of_arthropods
     * - Builtin short:   minecraft:bane_of_arthropods
     * - Namespaced:      somenamespace:custom_enchant
     */
    private Enchantment resolveEnchantment(String input) {
        if (input == null || input.isBlank()) return null;
        String lower = input.toLowerCase(Locale.ROOT);
        NamespacedKey key;
        // A colon means the player gave a namespace; fromString returns null for a key it cannot
        // parse, which is checked below.
        if (lower.contains(":")) {
            key = NamespacedKey.fromString(lower);
        } else {
            // A bare name goes into the minecraft namespace, so "Sharpness" becomes
            // minecraft:sharpness; characters not allowed in a key throw, and that becomes null.
            try { key = NamespacedKey.minecraft(lower); }
            catch (IllegalArgumentException e) { return null; }
        }
        if (key == null) return null;
        // The registry lookup returns null for a key that names no enchantment.
        return Registry.ENCHANTMENT.get(key);
    }

    private String enchDisplayName(Enchantment ench) {
        // snake_case key → Title Case Words, e.g. "bane_of_arthropods" → "Bane Of Arthropods"
        String raw = ench.getKey().getKey().replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String w : raw.split(" ")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    private String toRoman(int n) {
        // Outside 1 to 3999 the number is printed as digits, since the table has no symbol for
        // zero, negatives or 4000 and above.
        if (n <= 0 || n >= 4000) return String.valueOf(n);
        int[]    vals = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] syms = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            // Greedy from the largest value down: 14 takes X, leaving 4, which takes IV, giving
            // XIV.
            while (n >= vals[i]) { sb.append(syms[i]); n -= vals[i]; }
        }
        return sb.toString();
    }

    /** Returns a human-readable material name built from the material enum name. */
    private String matName(ItemStack item) {
        // Split on underscore and title-case each word
        StringBuilder sb = new StringBuilder();
        // The enum name is lowercased, split on underscores and title-cased, so DIAMOND_SWORD
        // becomes "Diamond Sword".
        for (String w : item.getType().name().toLowerCase().split("_")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    // -----------------------------------------------------------------------
    // Misc helpers
    // -----------------------------------------------------------------------

    private List<String> filter(List<String> list, String prefix) {
        // Matching is a case-insensitive prefix test with the root locale, and an empty prefix
        // keeps every option.
        String lp = prefix.toLowerCase(Locale.ROOT);
        return list.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lp))
                .collect(Collectors.toList());
    }

    private void msg(CommandSender s, String mini) {
        // The prefix and the text are parsed together, so player text echoed in messages is also
        // read as MiniMessage tags.
        s.sendMessage(MM.deserialize(PREFIX + mini));
    }

    private void noPerms(Player p) {
        msg(p, "<red>You don't have permission for that.");
    }

    private void usage(CommandSender s, String u) {
        msg(s, "<yellow>Usage: <white>" + u);
    }

    private void sendRenameHelp(Player player) {
        msg(player, "<yellow>Usage:");
        msg(player, "  <white>/rename <text...>    <dark_gray>— rename with full MiniMessage support");
        msg(player, "  <white>/rename reset        <dark_gray>— restore default item name");
        msg(player, "  <white>/rename undo         <dark_gray>— roll back last change (up to " + MAX_UNDO + " steps)");
        msg(player, "  <white>/rename steal        <dark_gray>— copy name & lore from your offhand item");
        msg(player, "<gray>Examples:");
        // The backslashes escape the angle brackets, so the examples show as literal tags instead
        // of styling the help text.
        msg(player, "  <white>/rename \\<gradient:red:gold>Inferno Blade\\</gradient>");
        msg(player, "  <white>/rename \\<!italic>\\<aqua>Cool Item\\</aqua>");
        msg(player, "  <white>/rename \\<!italic>\\<gradient:#9D4EDD:#C77DFF>Elite Weapon\\</gradient>");
        msg(player, "<gray>Tip: <white>\\<!italic></white> prevents vanilla italic on display names.");
    }
}
