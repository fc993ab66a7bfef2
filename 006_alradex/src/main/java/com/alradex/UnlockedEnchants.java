/*
 * Registers the in-game uenchant command, which lets players who hold a permission add, remove,
 * clear and list enchantments on the item in their main hand, past vanilla level caps and up to
 * 255. onEnable caches the sorted enchantment keys from the registry, and tab completion later
 * offers them. onCommand checks the permission and that the sender is a player, then dispatches on
 * the first word; any unrecognised first word is treated as an enchantment name followed by a
 * level. Each subcommand resolves names through resolve and reports back through msg. Levels are
 * shown with roman and items with itemName.
 */
package com.alradex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Serves as the plugin entry point and also as the executor and tab completer of its own command;
 * onEnable wires the latter two to this instance.
 */
public class UnlockedEnchants extends JavaPlugin implements CommandExecutor, TabCompleter {

    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * Prepended only by msg, so error, usage and result lines carry it, while list headers and
     * help lines do not.
     */
    private static final String PREFIX = "<dark_gray>[<gradient:light_purple:aqua>UEnchant</gradient>]</dark_gray> ";
    private static final String PERM   = "blsmr.uenchant.use";
    /**
     * Upper bound enforced by cmdApply and quoted in its error messages and in the help text.
     */
    private static final int    MAX_LVL = 255;

    /** Shown as first-word tab completions */
    private static final List<String> SUBCOMMANDS = List.of("remove", "clear", "list", "help");

    /** Quick-pick levels offered beyond the vanilla max */
    private static final List<Integer> BONUS_LEVELS = List.of(10, 20, 32, 50, 100, 255);

    /**
     * Filled once in onEnable with key paths only, without namespace (for example "sharpness").
     * Tab completion uses it for first-word suggestions and to decide whether the second word gets
     * level suggestions.
     */
    private List<String> allEnchantKeys;

    // ── Lifecycle ────────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        allEnchantKeys = new ArrayList<>();
        for (Enchantment e : Registry.ENCHANTMENT)
            allEnchantKeys.add(e.getKey().getKey());
        // Sorted so first-word completions appear alphabetically after the subcommands.
        Collections.sort(allEnchantKeys);

        PluginCommand cmd = getCommand("uenchant");
        // getCommand gives null when the command is not declared for the plugin; the plugin then
        // still enables, but nothing handles the command.
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
        getLogger().info("BlossomRevivalEnchantsUnlocked enabled — "
                + allEnchantKeys.size() + " enchantments available.");
    }

    // ── Command execution ─────────────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!command.getName().equalsIgnoreCase("uenchant")) return false;

        // Permission is checked before sender type, so a console without the permission sees the
        // permission message rather than the in-game-only one.
        if (!sender.hasPermission(PERM)) {
            msg(sender, "<red>You don't have permission to use this command.");
            return true;
        }

        if (!(sender instanceof Player player)) {
            msg(sender, "<red>This command is in-game only.");
            return true;
        }

        if (args.length == 0) { sendHelp(player); return true; }

        // Subcommands match case-insensitively. The default case passes the original args[0] to
        // cmdApply, and resolve does its own lowercasing.
        switch (args[0].toLowerCase()) {
            case "help"   -> sendHelp(player);
            case "list"   -> cmdList(player);
            case "clear"  -> cmdClear(player);
            case "remove" -> {
                if (args.length < 2) { usage(player, "/uenchant remove <enchantment>"); return true; }
                cmdRemove(player, args[1]);
            }
            default -> {
                // An enchantment name without a level, or any unknown word alone, ends here with
                // the apply usage line.
                if (args.length < 2) { usage(player, "/uenchant <enchantment> <level>"); return true; }
                cmdApply(player, args[0], args[1]);
            }
        }
        // Returning true in every handled path stops Bukkit from printing the command's descriptor
        // usage; all feedback comes from this class's own messages.
        return true;
    }

    // ── Sub-command implementations ───────────────────────────────────────────────

    private void cmdApply(Player player, String enchName, String levelStr) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand is an air stack, so every subcommand starts with this same guard.
        if (item.getType().isAir()) { msg(player, "<red>Hold an item in your main hand first."); return; }

        Enchantment ench = resolve(enchName);
        if (ench == null) {
            msg(player, "<red>Unknown enchantment: <white>" + enchName + "</white>. Use tab-complete to browse.");
            return;
        }

        int level;
        try { level = Integer.parseInt(levelStr); }
        catch (NumberFormatException e) {
            msg(player, "<red>Level must be a number between <white>1</white> and <white>" + MAX_LVL + "</white>.");
            return;
        }
        // Rejects 0, negatives and values above 255 that parsed successfully; text such as "abc"
        // is caught by the catch above instead.
        if (level < 1 || level > MAX_LVL) {
            msg(player, "<red>Level must be between <white>1</white> and <white>" + MAX_LVL + "</white>.");
            return;
        }

        // The unsafe variant skips level and item-type checks, so any enchantment can go on any
        // item at any accepted level.
        item.addUnsafeEnchantment(ench, level);

        boolean aboveVanilla = level > ench.getMaxLevel();
        // levelColor.replace turns "<gold>" into "</gold>", closing the tag after the numeral. For
        // an enchantment whose vanilla max is 5, level 10 shows "X" in gold with a note giving the
        // vanilla max of 5.
        String levelColor = aboveVanilla ? "<gold>" : "<green>";
        String vanillaNote = aboveVanilla
                ? " <dark_gray>(<gray>vanilla max: " + ench.getMaxLevel() + "</gray>)"
                : "";
        msg(player, "<green>Applied " + levelColor + ench.getKey().getKey() + " " + roman(level)
                + levelColor.replace("<", "</") + vanillaNote + " <green>→ <white>" + itemName(item) + "</white>.");
    }

    private void cmdRemove(Player player, String enchName) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) { msg(player, "<red>Hold an item in your main hand first."); return; }

        Enchantment ench = resolve(enchName);
        if (ench == null) { msg(player, "<red>Unknown enchantment: <white>" + enchName + "</white>."); return; }

        if (!item.containsEnchantment(ench)) {
            msg(player, "<yellow>That item doesn't have <white>" + ench.getKey().getKey() + "</white>.");
            return;
        }
        item.removeEnchantment(ench);
        msg(player, "<green>Removed <white>" + ench.getKey().getKey() + "</white> from <white>"
                + itemName(item) + "</white>.");
    }

    private void cmdClear(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) { msg(player, "<red>Hold an item in your main hand first."); return; }

        // Copied so there is a fixed set of keys to iterate and count while the item's
        // enchantments are removed.
        Map<Enchantment, Integer> enchants = new HashMap<>(item.getEnchantments());
        if (enchants.isEmpty()) { msg(player, "<yellow>That item has no enchantments."); return; }

        enchants.keySet().forEach(item::removeEnchantment);
        msg(player, "<green>Cleared <white>" + enchants.size() + "</white> enchantment(s) from <white>"
                + itemName(item) + "</white>.");
    }

    private void cmdList(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType().isAir()) { msg(player, "<red>Hold an item in your main hand first."); return; }

        Map<Enchantment, Integer> enchants = item.getEnchantments();
        if (enchants.isEmpty()) { msg(player, "<yellow>" + itemName(item) + " has no enchantments."); return; }

        player.sendMessage(MM.deserialize(
                "<gradient:light_purple:aqua>━━━ " + itemName(item) + " <dark_gray>(" + enchants.size() + " enchant(s)) ━━━"));

        // Entries are sorted by key path, so listing order is alphabetical regardless of the map's
        // order.
        enchants.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(e -> e.getKey().getKey())))
                .forEach(entry -> {
                    Enchantment e = entry.getKey();
                    int lvl = entry.getValue();
                    boolean over = lvl > e.getMaxLevel();
                    String col  = over ? "<gold>" : "<green>";
                    String note = over ? " <dark_gray>[vanilla max: " + e.getMaxLevel() + "]" : "";
                    player.sendMessage(MM.deserialize(
                            "<dark_gray> • </dark_gray>" + col + e.getKey().getKey()
                            + " " + roman(lvl) + " <dark_gray>(" + lvl + ")" + note));
                });
    }

    // ── Tab completion ────────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Returning an empty list shows no suggestions to other commands or to senders without the
        // permission.
        if (!command.getName().equalsIgnoreCase("uenchant")) return List.of();
        if (!sender.hasPermission(PERM)) return List.of();

        // First word: subcommands + every enchantment key
        if (args.length == 1) {
            // Copied first because List.of is immutable and addAll on it would throw.
            List<String> options = new ArrayList<>(SUBCOMMANDS);
            options.addAll(allEnchantKeys);
            return filter(options, args[0]);
        }

        // Second word: context-sensitive enchantment / level suggestions
        if (args.length == 2) {
            String sub = args[0].toLowerCase();

            // "remove <enchant>" → complete with enchantments on the held item
            if (sub.equals("remove")) {
                if (sender instanceof Player p) {
                    ItemStack held = p.getInventory().getItemInMainHand();
                    if (!held.getType().isAir()) {
                        // The player is offered only the enchantments the held item actually has,
                        // in sorted order.
                        return filter(held.getEnchantments().keySet().stream()
                                .map(e -> e.getKey().getKey())
                                .sorted()
                                .collect(Collectors.toList()), args[1]);
                    }
                }
                // Reached for a non-player sender or an empty hand; every known key is offered
                // instead.
                return filter(allEnchantKeys, args[1]);
            }

            // "<enchantment> <level>" → show level quick-picks
            if (allEnchantKeys.contains(sub)) {
                return buildLevelSuggestions(sub, args[1]);
            }
        }

        return List.of();
    }

    /**
     * Builds a mixed completion list for the level argument:
     *  - All sequential levels up to the vanilla max
     *  - Notable bonus levels beyond vanilla
     */
    private List<String> buildLevelSuggestions(String enchKey, String typed) {
        // resolve can return null for a cached key that no longer resolves; the else branch then
        // offers only the bonus levels.
        Enchantment ench = resolve(enchKey);
        List<String> levels = new ArrayList<>();

        if (ench != null) {
            // With a vanilla max of 5 the list is 1 to 5, then 10, 20, 32, 50, 100, 255. Typing
            // "1" filters it to 1, 10 and 100.
            int vanillaMax = ench.getMaxLevel();

            // Vanilla levels — shown as plain numbers
            for (int i = 1; i <= vanillaMax; i++)
                levels.add(String.valueOf(i));

            // Bonus levels beyond vanilla
            for (int bonus : BONUS_LEVELS)
                if (bonus > vanillaMax)
                    levels.add(String.valueOf(bonus));
        } else {
            for (int bonus : BONUS_LEVELS)
                levels.add(String.valueOf(bonus));
        }
        return filter(levels, typed);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────

    private Enchantment resolve(String name) {
        // Try direct Registry lookup with a NamespacedKey built from the name
        Enchantment e = name.contains(":") ? null : Registry.ENCHANTMENT.get(NamespacedKey.minecraft(name.toLowerCase()));
        // A plain name such as "sharpness" is tried in the minecraft namespace first. A name
        // containing a colon skips straight to the parse below.
        if (e != null) return e;

        // Fallback: try treating the name itself as a namespace:key string
        try {
            // fromString returns null for a string it cannot parse as a key. The catch turns any
            // exception thrown during lookup into "unknown enchantment" as well.
            NamespacedKey key = NamespacedKey.fromString(name.toLowerCase());
            if (key == null) return null;
            return Registry.ENCHANTMENT.get(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String itemName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        // A custom display name is flattened to plain text before escaping, so its colours and
        // formatting are dropped in chat.
        if (meta != null && meta.hasDisplayName())
            // Escaped so a custom item name cannot inject MiniMessage tags
            return MM.escapeTags(PlainTextComponentSerializer.plainText().serialize(meta.displayName()));

        // Title-case fallback from Material name
        String raw = item.getType().name().toLowerCase().replace("_", " ");
        StringBuilder sb = new StringBuilder();
        for (String word : raw.split(" ")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** Converts 1–20 to Roman numerals (shown only for readability in chat). */
    private String roman(int n) {
        // Levels outside 1 to 20 are printed as digits, so 32 shows as "32" in both apply and list
        // output.
        if (n < 1 || n > 20) return String.valueOf(n); // fallback for bonuses
        // Greedy subtraction over paired values and symbols. For 14: X leaves 4, 9 and 5 do not
        // fit, then IV leaves 0, giving "XIV". Values 1 to 20 never need more than these five
        // symbols.
        int[]    vals = {10, 9, 5, 4, 1};
        String[] syms = {"X", "IX", "V", "IV", "I"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++)
            while (n >= vals[i]) { sb.append(syms[i]); n -= vals[i]; }
        return sb.toString();
    }

    private List<String> filter(List<String> list, String prefix) {
        // Both sides are lowercased, so matching ignores case. An empty prefix keeps every entry.
        String lower = prefix.toLowerCase();
        return list.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }

    private void msg(CommandSender sender, String mini) {
        sender.sendMessage(MM.deserialize(PREFIX + mini));
    }

    private void usage(CommandSender sender, String text) {
        msg(sender, "<yellow>Usage: " + text);
    }

    private void sendHelp(Player player) {
        player.sendMessage(MM.deserialize("<gradient:light_purple:aqua>━━━ UnlockedEnchants ━━━"));
        String[][] help = {
                {"/uenchant <enchant> <level>", "Apply any enchant at any level (1-" + MAX_LVL + ")"},
                {"/uenchant remove <enchant>",  "Remove a specific enchantment"},
                {"/uenchant clear",             "Strip ALL enchantments from held item"},
                {"/uenchant list",              "List enchantments on held item"},
        };
        for (String[] row : help)
            player.sendMessage(MM.deserialize(
                    "<yellow>" + row[0] + " <dark_gray>— <gray>" + row[1]));
        // Gold refers to the colour cmdApply and cmdList use for levels above the enchantment's
        // vanilla max.
        player.sendMessage(MM.deserialize("<dark_gray>Gold = above vanilla max. All restrictions bypassed."));
    }
}
