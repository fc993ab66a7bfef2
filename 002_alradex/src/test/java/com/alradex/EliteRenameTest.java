/*
 * Exercises the EliteRename commands on an in-process Server started from the compiled plugin
 * classes in target/classes, with a fresh temporary data directory for each test. Before each
 * test, the player Steve gets the four elr permissions and a diamond sword. Commands run as Steve
 * through server.run, and its returned text is checked for messages. The helpers read the
 * main-hand item's meta back: the display name is serialized to MiniMessage and lore is turned
 * into plain strings. Assertions can therefore check both the stored formatting and the visible
 * text.
 */
package com.alradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EliteRenameTest {
    /**
     * Serializing with MiniMessage lets name() compare the stored display name against the tag
     * syntax the player typed.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    @TempDir
    File dir;
    Server server;
    Player steve;

    /**
     * A new server for every test keeps undo stacks, permissions and inventory from carrying over.
     */
    @BeforeEach
    void start() {
        server = Server.start(dir, new File("target/classes"));
        steve = server.getPlayerExact("Steve");
        // Every command group is granted up front; the refusal test removes these again to reach
        // the permission checks.
        for (String p : List.of("elr.rename", "elr.lore", "elr.enchant", "elr.info")) steve.addPermission(p);
        // Commands without a leading slash control the server directly. This one puts the diamond
        // sword in Steve's main hand, which every item command needs.
        server.run("give diamond_sword");
    }

    private static void says(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
    }

    private ItemMeta meta() {
        return steve.getInventory().getItemInMainHand().getItemMeta();
    }

    private String name() {
        // Returns null when the item has no custom display name, which is how a reset is detected.
        return meta().hasDisplayName() ? MM.serialize(meta().displayName()) : null;
    }

    private List<String> lore() {
        // An item without lore yields an empty list, not null, so results compare directly with
        // List.of().
        return meta().hasLore() ? meta().lore().stream().map(Server::plain).toList() : List.of();
    }

    @Test
    void renameSetsTheMiniMessageName() {
        // The double space in the input comes back as one space. The <red> tag is kept in the
        // stored name but left out of the message.
        says(server.run("/rename <red>Inferno  Blade"), "Renamed to: Inferno Blade");
        assertEquals("<red>Inferno Blade", name());
        // A single rename leaves exactly one undo state.
        says(server.run("/iteminfo all"), "Undo states: 1 / 5");
    }

    @Test
    void resetBringsTheDefaultNameBack() {
        server.run("/rename Blade");
        says(server.run("/rename reset"), "Reset Diamond Sword to its default name.");
        assertNull(name());
    }

    @Test
    void undoRestoresUpToFiveStates() {
        // Seven edits push seven prior states, but only the last five (n2 to n6) are kept. Five
        // undos therefore remove the lore line and step back to n2, and a sixth finds nothing.
        for (int i = 1; i <= 6; i++) server.run("/rename n" + i);
        server.run("/addlore extra");
        for (int i = 0; i < 5; i++) server.run("/rename undo");
        assertEquals("n2", name());
        assertEquals(List.of(), lore());
        says(server.run("/rename undo"), "Nothing to undo");
    }

    @Test
    void undoOnAnotherMaterialClearsTheStack() {
        server.run("/rename Blade");
        // The saved state belongs to the sword, so undo with a stick in hand clears the whole
        // stack instead of applying it.
        server.run("give stick");
        says(server.run("/rename undo"), "Undo mismatch — you swapped to a different item. Undo stack cleared.");
        says(server.run("/rename undo"), "Nothing to undo");
    }

    @Test
    void stealCopiesNameAndLoreBelowTheHeldItemsLabels() {
        ItemStack paper = new ItemStack(Material.PAPER);
        paper.editMeta(m -> {
            m.displayName(Component.text("Stolen"));
            m.lore(List.of(Component.text("line one")));
        });
        // The sword is given a label first, so steal is expected to keep that label line above the
        // stolen lore.
        server.run("enchant sharpness 5");
        server.run("/enchlabel sharpness Razor");
        // Without an offhand item, steal is refused.
        says(server.run("/rename steal"), "Hold the item you want to steal from in your offhand.");
        steve.getInventory().setItemInOffHand(paper);
        says(server.run("/rename steal"), "Identity stolen from Paper.");
        assertEquals("Stolen", Server.plain(meta().displayName()));
        // The held item's label line comes first, followed by the paper's lore.
        assertEquals(List.of("Razor", "line one"), lore());
    }

    @Test
    void renameAttrCopiesTheAttackStatsOnceAndShowsThemAgain() {
        // Hiding copies the sword's attack lines into lore, and a second hide is refused. Showing
        // the attributes again leaves those lines in place, and hiding once more must not add them
        // a second time.
        says(server.run("/renameattr true"), "Attributes hidden and copied to lore for editing.");
        assertTrue(meta().hasItemFlag(ItemFlag.HIDE_ATTRIBUTES));
        List<String> stats = List.of("When in Main Hand:", " 7 Attack Damage", " 1.6 Attack Speed");
        assertEquals(stats, lore());
        says(server.run("/renameattr true"), "Attributes are already hidden.");
        says(server.run("/renameattr false"), "Vanilla attributes restored.");
        server.run("/renameattr true");
        assertEquals(stats, lore());
        server.run("/renameattr false");
        assertFalse(meta().hasItemFlag(ItemFlag.HIDE_ATTRIBUTES));
        assertEquals(stats, lore());
        // Any argument other than true or false gets the usage text.
        says(server.run("/renameattr maybe"), "Usage: /renameattr <true|false>");
    }

    @Test
    void setLoreReplacesOrAppendsOneLine() {
        says(server.run("/setlore 1 <gray>first"), "Set lore line 1: first");
        server.run("/setlore 2 second");
        server.run("/setlore 1 <gold>again");
        assertEquals(List.of("again", "second"), lore());
        says(server.run("/setlore 4 far"), "Line 4 is out of range — item has 2 line(s). Use line 3 to append.");
        says(server.run("/setlore x far"), "Line must be an integer.");
        says(server.run("/setlore 0 far"), "Line number must be ≥ 1.");
        says(server.run("/setlore 1"), "Usage: /setlore <line> <text...>");
        assertEquals(List.of("again", "second"), lore());
    }

    @Test
    void addLoreAppendsAndReportsTheLine() {
        // The reply shows the plain text without tags, together with the new line's number.
        says(server.run("/addlore one"), "Added lore line 1: one");
        says(server.run("/addlore <aqua>two"), "Added lore line 2: two");
        assertEquals(List.of("one", "two"), lore());
    }

    @Test
    void removeLoreTakesOneLine() {
        // With no lore at all, the command is refused before any line number is checked.
        says(server.run("/removelore 1"), "This item has no lore.");
        server.run("/addlore one");
        server.run("/addlore two");
        says(server.run("/removelore 3"), "Line 3 doesn't exist — item has 2 line(s).");
        says(server.run("/removelore x"), "Line must be an integer.");
        says(server.run("/removelore 1"), "Removed lore line 1.");
        assertEquals(List.of("two"), lore());
    }

    @Test
    void clearLoreEmptiesTheUserLore() {
        says(server.run("/clearlore"), "This item has no user lore.");
        server.run("/addlore one");
        server.run("/addlore two");
        // The count is the number of lines removed.
        says(server.run("/clearlore"), "Cleared 2 lore line(s) from Diamond Sword.");
        assertEquals(List.of(), lore());
    }

    @Test
    void enchLabelShowsALabelAboveTheLoreAndHidesVanillaLines() {
        // With no enchantments there is nothing to label. After two enchants, the bare command
        // lists each one by key and display name.
        says(server.run("/enchlabel"), "This item has no enchantments to label.");
        server.run("enchant sharpness 5");
        server.run("enchant looting 2");
        says(server.run("/enchlabel"), "Enchantments on this item:", "sharpness — Sharpness V");
        // The namespaced key and the bare key name the same enchantment. Labels become lore lines,
        // and HIDE_ENCHANTS hides the vanilla enchantment lines.
        says(server.run("/enchlabel minecraft:sharpness <gold>Razor Edge"), "Labeled Sharpness as: Razor Edge");
        server.run("/enchlabel looting <aqua>Plunder");
        // Sorted, because the order of the two label lines is not asserted.
        assertEquals(List.of("Plunder", "Razor Edge"), lore().stream().sorted().toList());
        assertTrue(meta().hasItemFlag(ItemFlag.HIDE_ENCHANTS));
        // Label lines do not count as user lore.
        says(server.run("/iteminfo lore"), "User lore: (none)");
        says(server.run("/enchlabel sharpness"), "Current label for Sharpness: Razor Edge");
        // Resetting one label keeps HIDE_ENCHANTS while another label remains; resetting the last
        // one clears the flag and leaves no lore.
        says(server.run("/enchlabel sharpness reset"), "Reset Sharpness to its default display.");
        assertTrue(meta().hasItemFlag(ItemFlag.HIDE_ENCHANTS));
        server.run("/enchlabel looting reset");
        assertEquals(List.of(), lore());
        assertFalse(meta().hasItemFlag(ItemFlag.HIDE_ENCHANTS));
        says(server.run("/enchlabel sharpness"), "Sharpness is using its default display.");
        // "sharp" is not a known key at all, while smite is known but absent from this item.
        says(server.run("/enchlabel sharp x"), "Unknown enchantment: sharp");
        says(server.run("/enchlabel smite x"), "This item doesn't have Smite.");
        // With user lore present, a new label line goes above it.
        server.run("/addlore mine");
        server.run("/enchlabel sharpness Razor");
        assertEquals(List.of("Razor", "mine"), lore());
    }

    @Test
    void itemInfoPrintsEachFieldAndTheUndoDepth() {
        server.run("enchant sharpness 5");
        server.run("/rename <red>Blade");
        // The report prints the name without tags and the durability of an undamaged sword, and it
        // points to the undo command.
        String out = server.run("/iteminfo");
        says(out, "Item Metadata — Diamond Sword", "Name: Blade", "User lore: (none)", "sharpness Lv.5 — /enchlabel sharpness",
                "Custom enchant labels: (none)", "Flags: (none)", "Durability: 1561 / 1561 (0 damage taken)",
                "Custom Model Data: (none)", "Unbreakable: false", "Material key: minecraft:diamond_sword",
                "Stack size: 1 / 1", "Undo states: 1 / 5 (/rename undo)");
        says(server.run("/iteminfo material"), "Display name: Diamond Sword");
        // A stick has no durability, so that field reports not applicable. An unknown field name
        // lists every valid one.
        server.run("give stick");
        says(server.run("/iteminfo durability"), "Durability: (not applicable)");
        says(server.run("/iteminfo colour"), "Unknown field: colour", "Valid fields: all, name, lore, enchants, enchlabels, flags, durability, custommodeldata, unbreakable, material");
    }

    @Test
    void tabCompletionOffersWhatEachCommandTakes() {
        server.run("/rename <red>Blade");
        // Rename suggestions end with the current name in MiniMessage form.
        assertEquals(List.of("reset", "undo", "steal", "<red>Blade"), server.tabComplete(steve, "rename "));
        // Setlore offers each existing line number plus one more for appending, so with no lore
        // only "1" is offered.
        assertEquals(List.of("1"), server.tabComplete(steve, "setlore "));
        server.run("/addlore <gray>one");
        assertEquals(List.of("1", "2"), server.tabComplete(steve, "setlore "));
        // For a chosen line, the suggestion is that line's current text with its tags.
        assertEquals(List.of("<gray>one"), server.tabComplete(steve, "setlore 1 "));
        assertEquals(List.of("1"), server.tabComplete(steve, "removelore "));
        // The prefix "<g" matches the colour presets that start with it, in their stored order.
        assertEquals(List.of("<gradient:red:gold>", "<gradient:#9D4EDD:#C77DFF>", "<gray>", "<green>", "<gold>"), server.tabComplete(steve, "addlore <g"));
        server.run("enchant sharpness 5");
        server.run("/enchlabel sharpness Razor");
        assertEquals(List.of("sharpness"), server.tabComplete(steve, "enchlabel "));
        // After a label exists, its current text follows reset.
        assertEquals(List.of("reset", "Razor"), server.tabComplete(steve, "enchlabel sharpness "));
        assertEquals(List.of("enchants", "enchlabels"), server.tabComplete(steve, "iteminfo en"));
        assertEquals(List.of("true", "false"), server.tabComplete(steve, "renameattr "));
    }

    @Test
    void refusesTheConsoleAnEmptyHandAndMissingPermissions() {
        // The "console" prefix runs the command as the console, which is refused before any item
        // check.
        says(server.run("console rename Blade"), "[console] [EliteRename] This command is in-game only.");
        // Giving air empties the main hand.
        server.run("give air");
        says(server.run("/rename Blade"), "Hold an item in your main hand first.");
        server.run("give stick");
        // With every permission removed, each command is refused and tab completion offers
        // nothing. elr.rename.player alone is then enough for /rename.
        for (String p : List.of("elr.rename", "elr.lore", "elr.enchant", "elr.info")) steve.removePermission(p);
        for (String cmd : List.of("/rename Blade", "/setlore 1 a", "/addlore a", "/removelore 1", "/clearlore",
                "/renameattr true", "/enchlabel", "/iteminfo")) {
            says(server.run(cmd), "You don't have permission for that.");
        }
        assertEquals(List.of(), server.tabComplete(steve, "renameattr "));
        steve.addPermission("elr.rename.player");
        says(server.run("/rename Blade"), "Renamed to: Blade");
    }
}
