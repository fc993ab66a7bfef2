/*
 * Exercises an enchanting command that applies, removes, clears and lists enchantments on the held
 * item, at levels from 1 to 255, past the vanilla maximums. Each test starts a fresh server in a
 * temporary folder, grants Steve the use permission and gives him a diamond sword. It then
 * compares the command output with the enchantment map of the main-hand item and checks tab
 * completion against the registered keys.
 */
package com.alradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnlockedEnchantsTest {
    /**
     * Looked up once from the registry by their minecraft keys, so expected results can be written
     * as Map.of literals.
     */
    private static final Enchantment SHARPNESS = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness"));
    private static final Enchantment UNBREAKING = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking"));

    @TempDir
    File dir;
    Server server;
    Player steve;

    @BeforeEach
    void start() {
        server = Server.start(dir, new File("target/classes"));
        steve = server.getPlayerExact("Steve");
        steve.addPermission("blsmr.uenchant.use");
        // Puts the diamond sword in the main hand, which every enchants() check reads.
        server.run("give diamond_sword");
    }

    private static void says(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
    }

    private Map<Enchantment, Integer> enchants() {
        return steve.getInventory().getItemInMainHand().getEnchantments();
    }

    @Test
    void enableCollectsEveryRegisteredKey() {
        // The enable line counts the registered keys; the same 42 comes back in the completion
        // tests.
        says(server.transcript(), "BlossomRevivalEnchantsUnlocked enabled — 42 enchantments available.");
    }

    @Test
    void applyTakesAnyLevelUpToTheLimitAndReplacesTheOldOne() {
        // Levels 3, 14 and 20 print as Roman numerals, while 255 prints as digits with the vanilla
        // cap. Applying sharpness again replaces level 3 instead of adding a second entry, and the
        // minecraft: prefix is accepted.
        says(server.run("/uenchant sharpness 3"), "Applied sharpness III → Diamond Sword.");
        assertEquals(Map.of(SHARPNESS, 3), enchants());
        String out = server.run("/uenchant minecraft:sharpness 255");
        says(out, "Applied sharpness 255 (vanilla max: 5) → Diamond Sword.");
        assertEquals(Map.of(SHARPNESS, 255), enchants());
        // Giving a stick replaces the sword in the main hand, so the map holds only unbreaking.
        server.run("give stick");
        says(server.run("/uenchant unbreaking 20"), "Applied unbreaking XX");
        assertEquals(Map.of(UNBREAKING, 20), enchants());
    }

    @Test
    void applyRefusesBadInput() {
        says(server.run("/uenchant sharp 3"), "Unknown enchantment: sharp");
        // A non-number and an out-of-range level give different messages. 0 and 256 are the values
        // just outside 1 to 255, and the map check afterwards shows that no refused call changed
        // the sword.
        says(server.run("/uenchant sharpness x"), "Level must be a number between 1 and 255.");
        says(server.run("/uenchant sharpness 0"), "Level must be between 1 and 255.");
        says(server.run("/uenchant sharpness 256"), "Level must be between 1 and 255.");
        says(server.run("/uenchant sharpness"), "Usage: /uenchant <enchantment> <level>");
        assertEquals(Map.of(), enchants());
        // Giving air empties the main hand, so applying is refused.
        server.run("give air");
        says(server.run("/uenchant sharpness 3"), "Hold an item in your main hand first.");
    }

    @Test
    void removeTakesOneEnchantment() {
        server.run("/uenchant sharpness 3");
        server.run("/uenchant unbreaking 2");
        says(server.run("/uenchant remove sharpness"), "Removed sharpness from Diamond Sword.");
        assertEquals(Map.of(UNBREAKING, 2), enchants());
        // Removing an enchantment the item no longer has is reported, not silently ignored.
        says(server.run("/uenchant remove sharpness"), "That item doesn't have sharpness.");
        says(server.run("/uenchant remove"), "Usage: /uenchant remove <enchantment>");
    }

    @Test
    void clearRemovesAllAndCounts() {
        // Clearing a bare sword gives its own message; with two enchantments applied, the count
        // reported is 2.
        says(server.run("/uenchant clear"), "That item has no enchantments.");
        server.run("/uenchant sharpness 3");
        server.run("/uenchant unbreaking 2");
        says(server.run("/uenchant clear"), "Cleared 2 enchantment(s) from Diamond Sword.");
        assertEquals(Map.of(), enchants());
    }

    @Test
    void listSortsByKeyAndMarksOverVanilla() {
        // Unbreaking is applied first, yet sharpness is listed first, so the order comes from
        // sorting by key. Only a level above the vanilla maximum gets the bracketed note.
        server.run("/uenchant unbreaking 14");
        server.run("/uenchant sharpness 2");
        String out = server.run("/uenchant list");
        says(out, "Diamond Sword (2 enchant(s))", " • sharpness II (2)", " • unbreaking XIV (14) [vanilla max: 3]");
        assertTrue(out.indexOf("sharpness II") < out.indexOf("unbreaking XIV"));
    }

    @Test
    void helpWithNoArgumentOrHelp() {
        says(server.run("/uenchant"), "━━━ UnlockedEnchants ━━━", "/uenchant remove <enchant> — Remove a specific enchantment");
        says(server.run("/uenchant help"), "Gold = above vanilla max. All restrictions bypassed.");
    }

    @Test
    void tabCompletionFollowsTheArgument() {
        List<String> first = server.tabComplete(steve, "uenchant ");
        // The first argument offers the four subcommands and then the 42 keys, so 4 + 42 = 46
        // entries; a prefix such as s narrows the list to matching keys.
        assertEquals(List.of("remove", "clear", "list", "help"), first.subList(0, 4));
        assertEquals(46, first.size());
        assertEquals(List.of("sharpness", "silk_touch", "smite", "soul_speed", "sweeping_edge", "swift_sneak"),
                server.tabComplete(steve, "uenchant s"));
        server.run("/uenchant smite 1");
        // After remove, only the held item's enchantments are offered, and with an empty hand all
        // 42 keys come back. After an enchantment key, a fixed set of levels from 1 to 255 is
        // suggested.
        assertEquals(List.of("smite"), server.tabComplete(steve, "uenchant remove "));
        assertEquals(List.of("1", "2", "3", "10", "20", "32", "50", "100", "255"), server.tabComplete(steve, "uenchant unbreaking "));
        server.run("give air");
        assertEquals(42, server.tabComplete(steve, "uenchant remove ").size());
    }

    @Test
    void refusesWithoutPermissionAndFromTheConsole() {
        steve.removePermission("blsmr.uenchant.use");
        says(server.run("/uenchant sharpness 3"), "You don't have permission to use this command.");
        // Without the permission, tab completion returns nothing and the command is refused; the
        // console gets a separate refusal with its own prefix.
        assertEquals(List.of(), server.tabComplete(steve, "uenchant "));
        assertEquals(Map.of(), enchants());
        says(server.run("console uenchant list"), "[console] [UEnchant] This command is in-game only.");
    }
}
