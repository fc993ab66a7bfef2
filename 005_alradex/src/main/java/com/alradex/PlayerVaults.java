/*
 * Lets players open paged 54-slot vaults whose contents are kept as Base64 strings in the owner's
 * persistent data container, one key per page. The /vault command picks the owner and page, and
 * openVault builds the inventory and records it in two identity maps. The click handler turns
 * marked glass panes into previous/next navigation, and the close handler saves the page and drops
 * it from both maps. Page limits come from numbered permissions and are checked on the command and
 * again when navigating.
 */
package com.alradex;

import java.util.Arrays;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as its own listener and command executor, so onEnable must register it in both roles.
 */
public class PlayerVaults extends JavaPlugin implements Listener, CommandExecutor {

    // Vault inventories currently open, mapped to their page number.
    private final Map<Inventory, Integer> openVaults = new IdentityHashMap<>();
    // The player whose storage each open vault shows; an admin views another player's vault.
    private final Map<Inventory, Player> vaultOwners = new IdentityHashMap<>();

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // getCommand returns null when the plugin does not declare "vault", so enabling fails here
        // instead of later.
        Objects.requireNonNull(getCommand("vault")).setExecutor(this);
        getLogger().info("PlayerVaults enabled (1.21.8+ Adventure-ready).");
    }

    @Override
    public void onDisable() {
        getLogger().info("PlayerVaults disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("This command is player-only.", NamedTextColor.RED));
            return true;
        }

        Player target = player;
        int page = 1;

        // What the first argument means depends on permission: for an admin "/vault 3" looks up a
        // player named "3", while for anyone else it is page 3.
        if (args.length >= 1) {
            if (player.hasPermission("playervaults.admin")) {
                Player lookup = Bukkit.getPlayerExact(args[0]);
                if (lookup == null) {
                    player.sendMessage(Component.text("Player not found: " + args[0], NamedTextColor.RED));
                    return true;
                }
                target = lookup;

                if (args.length >= 2) {
                    try {
                        // Zero or negative pages clamp to 1, e.g. "-2" opens page 1; a number too
                        // large for an int raises NumberFormatException and gets the invalid-page
                        // message.
                        page = Math.max(1, Integer.parseInt(args[1]));
                    } catch (NumberFormatException e) {
                        player.sendMessage(Component.text("Invalid vault page number.", NamedTextColor.RED));
                        return true;
                    }
                }
            } else {
                try {
                    page = Math.max(1, Integer.parseInt(args[0]));
                } catch (NumberFormatException e) {
                    player.sendMessage(Component.text("Invalid vault page number.", NamedTextColor.RED));
                    return true;
                }
            }
        }

        // The limit comes from the target's permissions, not the sender's, so an admin viewing
        // another player is held to that player's pages.
        int max = getVaultLimit(target);
        if (page > max) {
            player.sendMessage(Component.text((target == player ? "You" : target.getName()) + " only have access to " + max + " vaults.", NamedTextColor.RED));
            return true;
        }

        openVault(player, target, page, max);
        return true;
    }

    private void openVault(Player player, Player owner, int page, int max) {
        Component title = Component.text("Vault - Page " + page, NamedTextColor.GRAY);
        // With a null holder nothing on the inventory identifies it as a vault, so the two maps,
        // keyed by object identity, are the only record of which inventories are vaults.
        Inventory vault = Bukkit.createInventory(null, 54, title);

        ItemStack[] stored = loadFromStorage(owner, page);
        // A page whose stored data cannot be read is not opened, so closing it cannot save over that data.
        if (stored == null) {
            player.sendMessage(Component.text("Vault page " + page + " could not be loaded.", NamedTextColor.RED));
            return;
        }
        vault.setContents(stored);
        // Buttons are placed after setContents and only into empty slots 45 and 53, so an item stored
        // there is kept; saved contents include the buttons themselves.
        addNavButtons(vault, page, max);
        // Both maps are filled together here and emptied together on close; the click handler
        // reads both and expects an entry in each.
        openVaults.put(vault, page);
        vaultOwners.put(vault, owner);
        player.openInventory(vault);
    }

    // -------------------- Save/Load --------------------
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Both entries are removed before the null check, so an inventory never stays in one map
        // only; inventories that are not vaults just return null.
        Integer page = openVaults.remove(event.getInventory());
        Player owner = vaultOwners.remove(event.getInventory());
        if (page == null) return;

        // All 54 slots are saved, including any navigation panes placed by addNavButtons.
        saveToStorage(owner, event.getInventory().getContents(), page);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The event's inventory is the top one, so clicks in the player's own inventory while a
        // vault is open also pass this check; the button key below keeps those from acting as
        // buttons.
        Integer openPage = openVaults.get(event.getInventory());
        if (openPage == null) return;

        ItemStack clicked = event.getCurrentItem();
        // The current item is null, for example, when the click lands outside the inventory
        // window.
        if (clicked == null) return;

        Material type = clicked.getType();
        // Only the vault's own buttons carry the button key; panes a player stores are ordinary items.
        if ((type == Material.RED_STAINED_GLASS_PANE || type == Material.GREEN_STAINED_GLASS_PANE)
                && clicked.getItemMeta().getPersistentDataContainer().has(getButtonKey(), PersistentDataType.BYTE)) {
            event.setCancelled(true);

            Player player = (Player) event.getWhoClicked();
            Player owner = vaultOwners.get(event.getInventory());
            int currentPage = openPage;
            int max = getVaultLimit(owner);

            // With max 3, green on page 2 gives min(3, 3) = 3 and red on page 2 gives max(1, 1) =
            // 1; the clamps stop navigation past either end.
            int targetPage = (type == Material.RED_STAINED_GLASS_PANE) ? Math.max(1, currentPage - 1) : Math.min(max, currentPage + 1);

            // Saving first puts the current page into storage before openVault reads storage for
            // the target page.
            saveToStorage(owner, event.getInventory().getContents(), currentPage);
            openVault(player, owner, targetPage, max);
        }
    }

    /**
     * On failure only a warning is logged and whatever was stored under that page key stays
     * unchanged.
     */
    private void saveToStorage(Player player, ItemStack[] contents, int page) {
        try {
            byte[] data = ItemStack.serializeItemsAsBytes(Arrays.asList(contents));
            String encoded = Base64.getEncoder().encodeToString(data);
            player.getPersistentDataContainer().set(getKeyForPage(page), PersistentDataType.STRING, encoded);
        } catch (Exception e) {
            getLogger().warning("Failed to save vault page " + page + ": " + e.getMessage());
        }
    }

    private ItemStack[] loadFromStorage(Player player, int page) {
        NamespacedKey key = getKeyForPage(page);
        // A page that was never saved opens as 54 empty slots, unlike a read failure, which
        // returns null and blocks opening.
        if (!player.getPersistentDataContainer().has(key, PersistentDataType.STRING)) return new ItemStack[54];

        try {
            String encoded = player.getPersistentDataContainer().get(key, PersistentDataType.STRING);
            if (encoded == null || encoded.isEmpty()) return new ItemStack[54];
            byte[] data = Base64.getDecoder().decode(encoded);
            ItemStack[] items = ItemStack.deserializeItemsFromBytes(data);
            ItemStack[] array = new ItemStack[54];
            // The decoded list is fitted to 54 slots: a shorter list leaves the remaining slots
            // null, and a longer one is cut off.
            System.arraycopy(items, 0, array, 0, Math.min(array.length, items.length));
            return array;
        } catch (Exception e) {
            getLogger().warning("Failed to load vault page " + page + ": " + e.getMessage());
            // Null is the failure signal openVault checks before it shows the page.
            return null;
        }
    }

    private NamespacedKey getKeyForPage(int page) {
        // Each page gets its own key in this plugin's namespace, e.g. page 2 uses "vault_page_2".
        return new NamespacedKey(this, "vault_page_" + page);
    }

    private NamespacedKey getButtonKey() {
        // Both panes carry this same key; only its presence is checked, and the pane's material
        // decides the direction.
        return new NamespacedKey(this, "vault_button");
    }

    /**
     * Strips the title prefix and parses the rest, so "Vault - Page 4" gives 4; anything that does
     * not parse gives 1.
     */
    private int getPageNumber(String title) {
        try {
            return Integer.parseInt(title.replace("Vault - Page ", "").trim());
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void addNavButtons(Inventory inv, int page, int max) {
        // A previous pane appears only above page 1 and a next pane only below the limit, and
        // neither ever replaces an item already in its slot.
        if (page > 1 && inv.getItem(45) == null) {
            ItemStack red = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta meta = red.getItemMeta();
            meta.displayName(Component.text("Previous Page", NamedTextColor.RED));
            meta.getPersistentDataContainer().set(getButtonKey(), PersistentDataType.BYTE, (byte) 1);
            red.setItemMeta(meta);
            inv.setItem(45, red);
        }
        if (page < max && inv.getItem(53) == null) {
            ItemStack green = new ItemStack(Material.GREEN_STAINED_GLASS_PANE);
            ItemMeta meta = green.getItemMeta();
            meta.displayName(Component.text("Next Page", NamedTextColor.GREEN));
            meta.getPersistentDataContainer().set(getButtonKey(), PersistentDataType.BYTE, (byte) 1);
            green.setItemMeta(meta);
            inv.setItem(53, green);
        }
    }

    // Highest N among the player's playervault.amount.N permissions, at least 1.
    private int getVaultLimit(Player player) {
        // matches() must cover the whole permission, so "playervault.amount.5" counts while
        // "playervault.amount.5.extra" does not; with amounts 3 and 5 the result is 5.
        Pattern pattern = Pattern.compile("playervault\\.amount\\.(\\d+)");
        int max = 1;
        for (String perm : player.getEffectivePermissions().stream().map(PermissionAttachmentInfo::getPermission).toList()) {
            Matcher m = pattern.matcher(perm);
            if (m.matches()) {
                int n = Integer.parseInt(m.group(1));
                if (n > max) max = n;
            }
        }
        return max;
    }
}
