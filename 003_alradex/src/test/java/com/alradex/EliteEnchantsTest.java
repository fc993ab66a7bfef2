/*
 * Tests the EliteEnchants plugin on an in-process Server built from target/classes, with a fresh
 * temporary data directory and the player Steve for each test. Enchant definitions are JSON files
 * under plugins/EliteEnchants/enchants. load writes one and runs /ee reload as an admin. apply
 * creates a book with /ee book and clicks it from the inventory onto a slot, the way a player
 * applies one. Effects are then checked through server commands that simulate hits, falls, block
 * breaks and other events, using the transcript each command returns.
 */
package com.alradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EliteEnchantsTest {
    @TempDir
    File dir;
    Server server;
    Player steve;

    @BeforeEach
    void start() {
        server = Server.start(dir, new File("target/classes"));
        steve = server.getPlayerExact("Steve");
    }

    private static void says(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
    }

    /**
     * Counts non-overlapping occurrences. Quoting makes the part literal for split, and limit -1
     * keeps trailing empty strings, so a match at the very end still counts: "a dropped b dropped"
     * splits into three parts, giving 2.
     */
    private static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private File enchants() {
        return new File(dir, "plugins/EliteEnchants/enchants");
    }

    /** Writes an enchant file and reloads as an admin. */
    private void load(String file, String json) throws IOException {
        // Writes into the folder the plugin set up when it started. The admin permission is needed
        // for reload.
        Files.writeString(new File(enchants(), file).toPath(), json);
        steve.addPermission("eliteenchants.admin");
        server.run("/ee reload");
    }

    /** Makes a book and clicks it from the inventory onto the item in the given slot. */
    private String apply(String id, int level, int slot) {
        server.run("/ee book " + id + " " + level);
        // Scans from slot 0 for the first enchanted book and loops until one is found, so the /ee
        // book call must have put one in the inventory.
        ItemStack[] contents = steve.getInventory().getContents();
        int book = 0;
        while (contents[book] == null || contents[book].getType() != Material.ENCHANTED_BOOK) book++;
        // The first click picks the book up onto the cursor, and the second drops it on the item
        // in the target slot, which applies it.
        server.run("click " + book);
        return server.run("click " + slot);
    }

    private List<String> lore(int slot) {
        // Expects an item with lore in that slot, since its lore list is streamed directly.
        return steve.getInventory().getItem(slot).getItemMeta().lore().stream().map(Server::plain).toList();
    }

    @Test
    void enableWritesMissingDefaultsAndLoadsEveryReadableFile(@TempDir File other) throws IOException {
        File folder = new File(other, "plugins/EliteEnchants/enchants");
        folder.mkdirs();
        Files.writeString(new File(folder, "lifesteal.json").toPath(), "{\"id\": \"lifesteal\", \"max_level\": 2}");
        Files.writeString(new File(folder, "broken.json").toPath(), "{ \"id\": ");
        Server mine = Server.start(other, new File("target/classes"));
        says(mine.transcript(), "Failed to load: broken.json", "+ LIFESTEAL (max level 2, 0 trigger(s))",
                "+ EXCAVATOR (max level 3, 1 trigger(s))", "EliteEnchants online — 6 enchants loaded.");
        assertEquals(7, folder.list().length);
    }

    @Test
    void helpForNoOrAnUnknownSubcommand() {
        // No subcommand and an unknown one both print the help.
        says(server.run("/ee"), "EliteEnchants:", "/ee book <id> <level>");
        says(server.run("/ee enchant"), "/ee list | /ee info <id> | /ee reload | /ee strip");
    }

    @Test
    void bookGivesAnEnchantedBookWithTheLevelClamped() {
        // Level 9 is clamped to lifesteal's maximum, V, and level 0 is raised to I. Unknown ids
        // are echoed upper-cased.
        says(server.run("/ee book lifesteal 9"), "✦ Created Lifesteal V");
        ItemStack book = steve.getInventory().getItem(0);
        assertEquals(Material.ENCHANTED_BOOK, book.getType());
        assertEquals("✦ Elite Book: Lifesteal V", Server.plain(book.getItemMeta().displayName()));
        // The fifth lore line of the book lists the item types it works on.
        assertEquals("Works on: SWORD, AXE", lore(0).get(4));
        server.run("/ee book lifesteal 0");
        assertEquals("✦ Elite Book: Lifesteal I", Server.plain(steve.getInventory().getItem(1).getItemMeta().displayName()));
        says(server.run("/ee book vampire 1"), "Unknown enchant: VAMPIRE");
        says(server.run("/ee book lifesteal"), "Usage: /ee book <id> <level>");
        says(server.run("/ee book lifesteal two"), "Level must be a number.");
        says(server.run("console ee book lifesteal 1"), "[console] Players only.");
    }

    @Test
    void listAndInfoDescribeTheLoadedEnchants() {
        says(server.run("/ee list"), "EliteEnchants (6 loaded)", "  FROSTBITE I–IV");
        says(server.run("/ee info frostbite"), "── FROSTBITE ──", "Max Level : 4", "Triggers  : 1", "Applies to: SWORD, AXE",
                "Conflicts : LIGHTNING", "Hits freeze the target and apply Slowness.");
        says(server.run("/ee info vampire"), "Unknown: vampire");
    }

    @Test
    void reloadReadsFilesAddedOrChangedOnDisk() throws IOException {
        // A file added after start is picked up only by reload, which needs the admin permission.
        // It is counted with the six defaults, and rewriting the same file replaces the loaded
        // definition.
        Files.writeString(new File(enchants(), "swift.json").toPath(), "{\"id\": \"SWIFT\", \"max_level\": 2}");
        says(server.run("/ee reload"), "No permission.");
        steve.addPermission("eliteenchants.admin");
        says(server.run("/ee reload"), "+ SWIFT (max level 2, 0 trigger(s))", "Reloaded 7 enchants.");
        Files.writeString(new File(enchants(), "swift.json").toPath(), "{\"id\": \"SWIFT\", \"max_level\": 4}");
        server.run("/ee reload");
        says(server.run("/ee info swift"), "Max Level : 4");
    }

    @Test
    void stripRemovesCustomEnchantsAndTheirLoreOnly() {
        // The sword carries its own lore line first, so the test shows that enchant lines go above
        // it and that strip removes only those.
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.editMeta(m -> m.lore(List.of(Component.text("heirloom"))));
        steve.getInventory().setItemInMainHand(sword);
        apply("BERSERKER", 2, 0);
        apply("LIFESTEAL", 1, 0);
        assertEquals(List.of("Berserker II", "Lifesteal I", "heirloom"), lore(0));
        says(server.run("/ee strip"), "All custom enchants removed.");
        assertEquals(List.of("heirloom"), lore(0));
        server.run("attack zombie");
        server.run("give air");
        says(server.run("/ee strip"), "Hold an item.");
    }

    @Test
    void tabCompletionComesFromTheExecutor() {
        // Without admin, reload is not offered. Ids complete in upper case from a lower-case
        // prefix, and levels run from 1 to the enchant's maximum.
        assertEquals(List.of("book", "list", "info", "strip"), server.tabComplete(steve, "ee "));
        steve.addPermission("eliteenchants.admin");
        assertEquals(List.of("reload"), server.tabComplete(steve, "ee re"));
        assertEquals(List.of("LIFESTEAL", "LIGHTNING"), server.tabComplete(steve, "ee book li"));
        assertEquals(List.of("1", "2", "3"), server.tabComplete(steve, "ee book lightning "));
    }

    @Test
    void bookClickedOntoAFittingItemIsApplied() {
        server.run("give diamond_sword");
        // Applying a lower level of an enchant already on the item leaves the higher level in
        // place. Afterwards neither the cursor nor slot 1 holds a book.
        says(apply("BERSERKER", 3, 0), "✦ Berserker III applied!", "(sound) BLOCK_ENCHANTMENT_TABLE_USE", "cursor: empty");
        apply("BERSERKER", 2, 0);
        assertEquals(List.of("Berserker III"), lore(0));
        assertNull(steve.getItemOnCursor());
        assertNull(steve.getInventory().getItem(1));
    }

    @Test
    void bookIsRefusedForAnItemItDoesNotFitOrAConflict() {
        server.run("give diamond_shovel");
        // A refused book stays on the cursor, so the cursor is cleared before each new give.
        // Conflicts are checked in both directions between LIGHTNING and FROSTBITE.
        says(apply("LIFESTEAL", 1, 0), "This enchant cannot be applied to that item!");
        assertNull(steve.getInventory().getItem(0).getItemMeta().lore());
        steve.setItemOnCursor(null);
        server.run("give diamond_sword");
        apply("LIGHTNING", 1, 0);
        says(apply("FROSTBITE", 1, 0), "Conflicts with LIGHTNING!");
        assertEquals(List.of("⚡ Lightning I"), lore(0));
        steve.setItemOnCursor(null);
        server.run("give diamond_sword");
        apply("FROSTBITE", 1, 0);
        says(apply("LIGHTNING", 1, 0), "Conflicts with FROSTBITE!");
        assertEquals(List.of("Frostbite I"), lore(0));
        steve.setItemOnCursor(null);
        server.run("give diamond_pickaxe");
        // Lifesteal fits swords and axes only, so a pickaxe is refused as well.
        says(apply("LIFESTEAL", 1, 0), "This enchant cannot be applied to that item!");
    }

    @Test
    void berserkerAddsDamageByMissingHealthOnHit() {
        server.run("give diamond_sword");
        apply("BERSERKER", 2, 0);
        // After 10 health is lost, a level 2 berserker hit is expected to deal 12.0 damage with 8
        // crit particles, so both the level and the missing health feed the result.
        server.run("hurt fall 10");
        says(server.run("attack zombie"), "ZOMBIE", "takes 12.0 damage", "8 CRIT particles");
    }

    @Test
    void featherfallCutsFallDamageFromTheBootsOnly() {
        server.run("give diamond_boots");
        apply("FEATHERFALL_ELITE", 2, 0);
        // Moving the boots from slot 0 to slot 36 makes the enchant take effect. From 20 health, a
        // fall of 8 costs only 4 (16), and lava of 4 costs the full 4 (12). With the boots moved
        // back, the next fall of 8 costs the full 8, leaving 4.
        server.run("click 0");
        server.run("click 36");
        server.run("hurt fall 8");
        assertEquals(16, steve.getHealth());
        server.run("hurt lava 4");
        assertEquals(12, steve.getHealth());
        server.run("click 36");
        server.run("click 0");
        server.run("hurt fall 8");
        assertEquals(4, steve.getHealth());
    }

    @Test
    void excavatorBreaksTheCubeAroundTheBlockWhileSneaking() {
        server.run("give diamond_pickaxe");
        apply("EXCAVATOR", 1, 0);
        // Without sneaking, only the target block drops. Sneaking breaks the 3×3×3 cube around
        // 0,2,0, giving 27 dirt drops including the block at 1,3,-1, and leaves the bedrock below
        // untouched.
        assertEquals(1, count(server.run("break 9 2 9"), "dropped"));
        server.run("sneak");
        assertEquals(27, count(server.run("break 0 2 0"), "dropped DIRT"));
        assertEquals(Material.AIR, steve.getWorld().getType(1, 3, -1));
        assertEquals(Material.BEDROCK, steve.getWorld().getType(0, 0, 0));
    }

    @Test
    void eachOtherTriggerFiresForAnEnchantOfOurOwn() throws IOException {
        // Level 2 drives the amounts. "level * 5" gives 10. In the second expression, "level < 0
        // && level > 5" is false (0) and "level > 1 || level < 0" is true (1), so 0 + 1 * 7 gives
        // 7; booleans therefore count as 0 or 1. The fall leaves 15 health, and the TICK heal
        // brings it to 16 within three ticks.
        load("herald.json", """
                {"id": "HERALD", "applicable_to": ["BOW"], "triggers": [
                  {"event": "ON_KILL", "actions": [{"type": "GIVE_EXP", "amount": "level * 5"},
                    {"type": "GIVE_EXP", "amount": "(level < 0 && level > 5) + (level > 1 || level < 0) * 7"}]},
                  {"event": "ON_SNEAK", "actions": [{"type": "SEND_ACTION_BAR", "message": "sneaky {player}"}]},
                  {"event": "ON_SHOOT", "actions": [{"type": "SEND_TITLE", "title": "Shot", "subtitle": "level {level}"}]},
                  {"event": "ON_ARROW_LAND", "actions": [{"type": "SET_ON_FIRE", "ticks": "60"}]},
                  {"event": "ON_RIGHT_CLICK", "actions": [{"type": "LAUNCH", "y": "1"}]},
                  {"event": "TICK", "cooldown": 10, "actions": [{"type": "HEAL", "amount": "1"}]}]}
                """);
        server.run("give bow");
        apply("HERALD", 2, 0);
        server.run("hurt fall 5");
        says(server.run("tick 3"), "Steve health 16.0/20.0");
        says(server.run("kill zombie"), "(exp) +10", "(exp) +7");
        says(server.run("sneak"), "(action bar) sneaky Steve");
        says(server.run("shoot"), "(title) Shot / level 2");
        says(server.run("land cow"), "COW", "fire ticks 60");
        says(server.run("rightclick"), "Steve velocity 0.00, 1.00, 0.00");
    }

    @Test
    void aTriggerWithAnEventClassListensToThatEvent() throws IOException {
        // A DYNAMIC trigger names a Bukkit event class and the method that returns the player
        // holding the item. After a reload, one sneak must still echo once, so the earlier
        // listener does not stay active alongside the new one.
        load("echo.json", """
                {"id": "ECHO", "triggers": [{"event": "DYNAMIC",
                  "eventClass": "org.bukkit.event.player.PlayerToggleSneakEvent", "holderMethod": "getPlayer",
                  "actions": [{"type": "SEND_MESSAGE", "message": "<green>echo heard by {player}"}]}]}
                """);
        server.run("give stick");
        apply("ECHO", 1, 0);
        says(server.run("sneak"), "[Steve] echo heard by Steve");
        server.run("/ee reload");
        assertEquals(1, count(server.run("sneak"), "echo heard"));
    }

    @Test
    void registeredActionsRunAndUnknownOnesAreLogged() throws IOException {
        // An unknown condition is logged without stopping the actions, and an unknown action is
        // logged after the known ones have run. REMOVE_ENTITY removes the zombie, leaving the
        // world empty.
        load("reaper.json", """
                {"id": "REAPER", "triggers": [{"event": "ON_HIT", "conditions": [{"type": "NOPE"}],
                  "actions": [{"type": "SPAWN_EGG"}, {"type": "REMOVE_ENTITY"}, {"type": "NOPE"}]}]}
                """);
        server.run("give iron_axe");
        apply("REAPER", 1, 0);
        String out = server.run("attack zombie");
        says(out, "[EE] Unknown condition: NOPE", "dropped ZOMBIE_SPAWN_EGG x1", "- ZOMBIE", "[EE] Unknown action: NOPE");
        assertTrue(steve.getWorld().getEntities().isEmpty());
    }
}
