/*
 * Provides five in-game commands that edit the display name and lore of the item in the player's
 * main hand, all served by one executor and tab completer. onEnable binds each command name to
 * this instance, and onCommand turns away non-player senders before dispatching by command name.
 * Each handler checks its permission, then requires a non-air held item, then validates its
 * arguments before changing the item through editMeta. Text arguments are joined with spaces and
 * parsed as MiniMessage, and every reply is sent behind a shared MiniMessage prefix.
 */
package com.alradex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

public class Renamer extends JavaPlugin implements CommandExecutor, TabCompleter {

    private static final MiniMessage MM     = MiniMessage.miniMessage();
    /**
     * Prepended by msg to every reply, so each message is parsed as MiniMessage together with this
     * tag markup.
     */
    private static final String      PREFIX = "<dark_gray>[<gradient:gold:yellow>Renamer</gradient>]</dark_gray> ";
    /**
     * Checked by /rename and its completions only; the four lore commands all share PERM_LORE
     * instead.
     */
    private static final String PERM_RENAME = "blsmr.renamer.rename";
    private static final String PERM_LORE   = "blsmr.renamer.lore";

    @Override
    public void onEnable() {
        register("rename",     this);
        register("setlore",    this);
        register("addlore",    this);
        register("removelore", this);
        register("clearlore",  this);
        getLogger().info("BlossomRevivalRenamer enabled.");
    }

    /**
     * getCommand yields null for a name the plugin has no command for, so that name is skipped
     * without error instead of throwing.
     */
    private void register(String name, Renamer instance) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) { cmd.setExecutor(instance); cmd.setTabCompleter(instance); }
    }

    // =========================================================================
    // Dispatch
    // =========================================================================
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binding gives the handlers a Player, which they need for permissions, the
        // main-hand item and replies.
        if (!(sender instanceof Player player)) { msg(sender, "<red>This command is in-game only."); return true; }
        switch (command.getName().toLowerCase()) {
            case "rename"     -> cmdRename(player, args);
            case "setlore"    -> cmdSetLore(player, args);
            case "addlore"    -> cmdAddLore(player, args);
            case "removelore" -> cmdRemoveLore(player, args);
            case "clearlore"  -> cmdClearLore(player);
        }
        // Always returns true, even for an unmatched name or a failed check, so Bukkit never adds
        // its own usage message on top of the replies sent here.
        return true;
    }

    // =========================================================================
    // /rename <text...> | /rename reset
    // =========================================================================
    private void cmdRename(Player player, String[] args) {
        if (!player.hasPermission(PERM_RENAME)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        // heldItem has already told the player to hold something, so the handler only stops here.
        if (item == null) return;

        if (args.length == 0) { sendRenameHelp(player); return; }

        // Only a lone "reset" in any case clears the name; "/rename reset sword" names the item
        // "reset sword".
        boolean reset = args.length == 1 && args[0].equalsIgnoreCase("reset");

        if (reset) {
            // A null display name removes the custom name so the item shows its material's default
            // name again.
            item.editMeta(meta -> meta.displayName(null));
            msg(player, "<green>Reset <white>" + matName(item) + "</white> to its default name.");
        } else {
            String text = String.join(" ", args);
            item.editMeta(meta -> meta.displayName(MM.deserialize(text)));
            // The raw text is embedded in the reply, so the confirmation renders with the same
            // formatting the item received.
            msg(player, "<green>Renamed to: " + text);
        }
    }

    // =========================================================================
    // /setlore <line> <text...>
    // =========================================================================
    private void cmdSetLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        if (args.length < 2) {
            usage(player, "/setlore <line> <text...>");
            msg(player, "<gray>Line = existing line number to replace, or next number to append.");
            msg(player, "<gray>Tip: <white>\\<!italic></white> prevents default italic rendering.");
            return;
        }

        int lineNum;
        try {
            lineNum = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            msg(player, "<red>Line must be a number."); return;
        }

        // Zero and negative numbers are rejected here, so inside the edit idx is never negative.
        if (lineNum < 1) { msg(player, "<red>Line number must be 1 or greater."); return; }

        // Everything after the line number is rejoined with single spaces, so spacing typed
        // between words is collapsed.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        Component parsed = MM.deserialize(text);
        item.editMeta(meta -> {
            List<Component> lore = currentLore(meta);
            int idx = lineNum - 1;
            if (idx > lore.size()) {
                msg(player, "<red>Line " + lineNum + " is out of range — item has " + lore.size()
                        + " line(s). Use line " + (lore.size() + 1) + " to append.");
                // Returning before meta.lore leaves the item's lore unchanged for an out-of-range
                // line.
                return;
            } else if (idx == lore.size()) {
                lore.add(parsed);
            } else {
                lore.set(idx, parsed);
            }
            meta.lore(lore);
        });

        int size = loreSize(item);
        // After a replace or append the lore has at least lineNum lines, while a refused line
        // leaves it shorter, so only a real change gets the success message after the range error.
        if (lineNum <= size) {
            msg(player, "<green>Set lore line <white>" + lineNum + "</white>: " + text);
        }
    }

    // =========================================================================
    // /addlore <text...>
    // =========================================================================
    private void cmdAddLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        if (args.length == 0) { usage(player, "/addlore <text...>"); return; }

        String text = String.join(" ", args);
        int sizeBefore = loreSize(item);
        item.editMeta(meta -> {
            List<Component> lore = currentLore(meta);
            lore.add(MM.deserialize(text));
            meta.lore(lore);
        });
        msg(player, "<green>Added lore line <white>" + (sizeBefore + 1) + "</white>: " + text);
    }

    // =========================================================================
    // /removelore <line>
    // =========================================================================
    private void cmdRemoveLore(Player player, String[] args) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        if (args.length < 1) { usage(player, "/removelore <line>"); return; }

        int lineNum;
        try {
            lineNum = Integer.parseInt(args[0]);
        } catch (NumberFormatException e) {
            msg(player, "<red>Line must be a number."); return;
        }

        // currentLore returns a copy, so the removal below changes nothing until it is written
        // back through editMeta.
        List<Component> lore = currentLore(item.getItemMeta());
        if (lore.isEmpty()) { msg(player, "<yellow>This item has no lore."); return; }
        if (lineNum < 1 || lineNum > lore.size()) {
            msg(player, "<red>Line " + lineNum + " doesn't exist — item has " + lore.size() + " lore line(s)."); return;
        }

        lore.remove(lineNum - 1);
        // Removing the last remaining line stores null rather than an empty list, clearing the
        // lore entirely.
        item.editMeta(meta -> meta.lore(lore.isEmpty() ? null : lore));
        msg(player, "<green>Removed lore line <white>" + lineNum + "</white>.");
    }

    // =========================================================================
    // /clearlore
    // =========================================================================
    private void cmdClearLore(Player player) {
        if (!player.hasPermission(PERM_LORE)) { noPerms(player); return; }
        ItemStack item = heldItem(player);
        if (item == null) return;

        // Counted before clearing so the reply can report how many lines were removed.
        int size = loreSize(item);
        if (size == 0) { msg(player, "<yellow>This item has no lore."); return; }

        item.editMeta(meta -> meta.lore(null));
        msg(player, "<green>Cleared <white>" + size + "</white> lore line(s) from <white>"
                + matName(item) + "</white>.");
    }

    // =========================================================================
    // Tab Completion
    // =========================================================================
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return List.of();
        switch (command.getName().toLowerCase()) {
            // Each case that does not return inside its block ends at the final return, giving no
            // suggestions for other argument positions.
            case "rename" -> {
                if (!player.hasPermission(PERM_RENAME)) return List.of();
                if (args.length == 1) {
                    List<String> opts = new ArrayList<>();
                    // Offers "reset" plus the current custom name turned back into MiniMessage, so
                    // the player can edit it instead of retyping the tags.
                    opts.add("reset");
                    // Offer current name as a starting point
                    ItemStack item = player.getInventory().getItemInMainHand();
                    if (!item.getType().isAir()) {
                        ItemMeta meta = item.getItemMeta();
                        if (meta != null && meta.hasDisplayName())
                            opts.add(MM.serialize(meta.displayName()));
                    }
                    // Only the rename suggestions are narrowed to what has been typed; the lore
                    // suggestions are returned whole.
                    return filter(opts, args[0]);
                }
            }
            case "setlore" -> {
                if (!player.hasPermission(PERM_LORE)) return List.of();
                if (args.length == 1) {
                    // For setlore the list runs one past the last line, matching the append rule
                    // in cmdSetLore; an item with 2 lines gives 1, 2, 3.
                    return loreLineNumbers(player, true);
                }
                if (args.length == 2) {
                    // Suggests the text already on the chosen line so it can be edited in place.
                    return currentLineText(player, args[0]);
                }
            }
            case "removelore" -> {
                if (!player.hasPermission(PERM_LORE)) return List.of();
                // removelore lists only existing lines, with no append slot.
                if (args.length == 1) return loreLineNumbers(player, false);
            }
        }
        return List.of();
    }

    private List<String> loreLineNumbers(Player player, boolean includeNext) {
        ItemStack item = player.getInventory().getItemInMainHand();
        int size = loreSize(item);
        List<String> nums = new ArrayList<>();
        // With no lore and includeNext false, max is 0 and the list is empty.
        int max = includeNext ? size + 1 : size;
        for (int i = 1; i <= max; i++) nums.add(String.valueOf(i));
        return nums;
    }

    /** Shows the existing text of a line as a completion suggestion when overwriting. */
    private List<String> currentLineText(Player player, String lineArg) {
        try {
            // A non-numeric line argument falls through to the catch and yields no suggestion;
            // numbers outside the lore's range also yield none.
            int idx = Integer.parseInt(lineArg) - 1;
            ItemStack item = player.getInventory().getItemInMainHand();
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.lore() != null && idx >= 0 && idx < meta.lore().size()) {
                return List.of(MM.serialize(meta.lore().get(idx)));
            }
        } catch (NumberFormatException ignored) {}
        return List.of();
    }

    // =========================================================================
    // Utilities
    // =========================================================================
    private ItemStack heldItem(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        // Air is what an empty main hand holds, so this rejects an empty hand and tells the
        // player; callers receive null and stop.
        if (item.getType().isAir()) { msg(player, "<red>Hold an item in your main hand first."); return null; }
        return item;
    }

    /**
     * Returns a new mutable list in every case, empty when there is no meta or no lore, so callers
     * can add, set and remove before writing it back.
     */
    private List<Component> currentLore(ItemMeta meta) {
        if (meta == null || meta.lore() == null) return new ArrayList<>();
        return new ArrayList<>(meta.lore());
    }

    /**
     * Counts lore lines, treating missing meta or missing lore as 0.
     */
    private int loreSize(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return (meta == null || meta.lore() == null) ? 0 : meta.lore().size();
    }

    /**
     * Turns the material's enum name into words, so DIAMOND_SWORD becomes "Diamond Sword" by
     * lowercasing, splitting on underscores and capitalizing each part.
     */
    private String matName(ItemStack item) {
        StringBuilder sb = new StringBuilder();
        for (String w : item.getType().name().toLowerCase().split("_")) {
            if (!sb.isEmpty()) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /**
     * Matches case-insensitively by prefix, so typing "RE" still keeps "reset".
     */
    private List<String> filter(List<String> list, String prefix) {
        String lower = prefix.toLowerCase();
        return list.stream().filter(s -> s.toLowerCase().startsWith(lower)).collect(Collectors.toList());
    }

    private void msg(CommandSender s, String mini) {
        s.sendMessage(MM.deserialize(PREFIX + mini));
    }

    private void noPerms(Player p) {
        msg(p, "<red>You don't have permission.");
    }

    private void usage(CommandSender s, String u) {
        msg(s, "<yellow>Usage: " + u);
    }

    private void sendRenameHelp(Player player) {
        msg(player, "<yellow>Usage: /rename <text...>  <dark_gray>|  <yellow>/rename reset");
        msg(player, "<gray>Full MiniMessage supported: gradients, colors, decorations.");
        // The backslashes escape the tags, so the player sees the example markup literally instead
        // of its formatted result.
        msg(player, "<gray>  <white>/rename \\<gradient:red:gold>Inferno Blade\\</gradient>");
        msg(player, "<gray>  <white>/rename \\<!italic>\\<aqua>Cool Item\\</aqua>");
        msg(player, "<gray>Use <white>\\<!italic></white> to prevent vanilla italic rendering.");
    }
}
