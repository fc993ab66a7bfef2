/*
 * Drives a paged vault command through a fresh test server and checks the text it prints and the
 * inventory Steve has open. Each test gets a new server in a temporary folder with Steve already
 * joined. Commands go through server.run, whose output says searches, and the helpers read Steve's
 * top inventory. Pages are 54-slot views where slot 45 holds the previous-page pane and slot 53
 * the next-page pane; the number of pages comes from playervault.amount permissions.
 */
package com.alradex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerVaultsTest {
    /**
     * JUnit makes a new folder for each test, so no stored vault carries over between tests.
     */
    @TempDir
    File dir;
    Server server;
    Player steve;

    @BeforeEach
    void start() {
        server = Server.start(dir, new File("target/classes"));
        steve = server.getPlayerExact("Steve");
    }

    /**
     * Checks each expected piece as a substring; the failure message is built only when an
     * assertion fails and shows the whole output.
     */
    private static void says(String out, String... expected) {
        for (String e : expected) assertTrue(out.contains(e), () -> "expected \"" + e + "\" in:\n" + out);
    }

    private Inventory open(Player p) {
        return p.getOpenInventory().getTopInventory();
    }

    private String title(Player p) {
        return Server.plain(open(p).title());
    }

    /**
     * Returns null for an empty slot instead of failing on getType; the null checks on slots 45
     * and 53 rely on this.
     */
    private Material at(Player p, int slot) {
        return open(p).getItem(slot) == null ? null : open(p).getItem(slot).getType();
    }

    @Test
    void vaultOpensPageOneWithNextButtonWhenMorePagesAreAllowed() {
        // With no amount permission there is one page, so slot 53 stays empty.
        says(server.run("/vault"), "[Steve] (opened) Vault - Page 1");
        assertEquals(54, open(steve).getSize());
        assertNull(at(steve, 53));
        server.run("close");
        steve.addPermission("playervault.amount.3");
        server.run("/vault");
        assertEquals(Material.GREEN_STAINED_GLASS_PANE, at(steve, 53));
        assertEquals("Next Page", Server.plain(open(steve).getItem(53).getItemMeta().displayName()));
        assertNull(at(steve, 45));
    }

    @Test
    void pageIsLimitedByTheHighestAmountPermission() {
        // With both 2 and 3 granted the limit is 3, the highest. On the last page only the
        // previous pane shows. A negative page falls back to page 1, while a non-number is
        // refused.
        steve.addPermission("playervault.amount.2");
        steve.addPermission("playervault.amount.3");
        server.run("/vault 3");
        assertEquals("Vault - Page 3", title(steve));
        assertEquals(Material.RED_STAINED_GLASS_PANE, at(steve, 45));
        assertNull(at(steve, 53));
        says(server.run("/vault 4"), "You only have access to 3 vaults.");
        server.run("/vault -5");
        assertEquals("Vault - Page 1", title(steve));
        says(server.run("/vault x"), "Invalid vault page number.");
    }

    @Test
    void adminOpensAnotherPlayersVaultWithinTheirLimit() {
        Player alex = server.join("Alex");
        alex.addPermission("playervault.amount.2");
        steve.addPermission("playervaults.admin");
        // Raw slot 63 is the first slot past the 54 vault slots, which is slot 9 of Steve's own
        // inventory, where the nine diamonds went. The clicks on 0, 45 and 53 place them, go back
        // to page 1, then return to page 2.
        server.run("give diamond 9 9");
        says(server.run("/vault Alex 2"), "[Steve] (opened) Vault - Page 2");
        // Alex's top inventory is still his own, so only Steve sees the opened vault.
        assertEquals(alex.getInventory(), open(alex));
        server.run("click 63");
        server.run("click 0");
        server.run("click 45");
        assertEquals(Material.GREEN_STAINED_GLASS_PANE, at(steve, 53));
        says(server.run("click 53"), "[Steve] (opened) Vault - Page 2");
        assertEquals(Material.DIAMOND, at(steve, 0));
        server.run("close");
        // Opening page 2 as Alex shows that the diamonds were saved under Alex.
        server.run("player Alex");
        server.run("/vault 2");
        assertEquals(9, open(alex).getItem(0).getAmount());
        server.run("player Steve");
        says(server.run("/vault Alex 3"), "Alex only have access to 2 vaults.");
        says(server.run("/vault Nobody"), "Player not found: Nobody");
    }

    @Test
    void itemsPutIntoAPageAreThereWhenItIsOpenedAgain() {
        server.run("give diamond 5 9");
        server.run("/vault");
        server.run("click 63");
        says(server.run("click 0"), "cursor: empty; slot 0: DIAMOND x5");
        server.run("close");
        // Closing the page stores it as a string in Steve's persistent data.
        assertTrue(steve.getPersistentDataContainer().has(new NamespacedKey("playervaults", "vault_page_1"), PersistentDataType.STRING));
        server.run("/vault");
        assertEquals(5, open(steve).getItem(0).getAmount());
        assertEquals(Material.DIAMOND, at(steve, 0));
        assertNull(steve.getInventory().getItem(9));
        server.run("close");
        NamespacedKey page1 = new NamespacedKey("playervaults", "vault_page_1");
        // When the stored value cannot be read, a load message appears, and closing that page
        // leaves the string as it was.
        steve.getPersistentDataContainer().set(page1, PersistentDataType.STRING, "not items");
        says(server.run("/vault"), "Vault page 1 could not be loaded.");
        server.run("close");
        assertEquals("not items", steve.getPersistentDataContainer().get(page1, PersistentDataType.STRING));
    }

    @Test
    void panesTurnPagesAndSaveTheOneLeft() {
        steve.addPermission("playervault.amount.2");
        server.run("give apple 1 9");
        server.run("/vault");
        server.run("click 63");
        server.run("click 4");
        // The cursor stays empty, so clicking the pane turns the page and does not pick the pane
        // up.
        says(server.run("click 53"), "(opened) Vault - Page 2", "cursor: empty");
        assertEquals(Material.RED_STAINED_GLASS_PANE, at(steve, 45));
        server.run("click 45");
        assertEquals("Vault - Page 1", title(steve));
        assertEquals(Material.APPLE, at(steve, 4));
        assertEquals(Material.GREEN_STAINED_GLASS_PANE, at(steve, 53));
    }

    @Test
    void storedPanesStayItemsAndKeepTheirSlotWhenPagesAreAdded() {
        // A pane stored in slot 53 stays an ordinary item. Once a second page is allowed, clicking
        // it picks the panes up instead of turning the page.
        server.run("give green_stained_glass_pane 2 9");
        server.run("/vault");
        says(server.run("click 63"), "cursor: GREEN_STAINED_GLASS_PANE x2");
        server.run("click 53");
        server.run("close");
        steve.addPermission("playervault.amount.2");
        server.run("/vault");
        String out = server.run("click 53");
        assertFalse(out.contains("(opened)"), out);
        says(out, "cursor: GREEN_STAINED_GLASS_PANE x2; slot 53: empty");
    }

    @Test
    void consoleIsRefused() {
        says(server.run("console vault"), "[console] This command is player-only.");
    }
}
