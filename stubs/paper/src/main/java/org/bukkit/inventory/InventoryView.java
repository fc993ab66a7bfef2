// Stand-in for the Paper server API: what a player has open: a top inventory over their own, and the item on their cursor.
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class InventoryView {
    private final Player player;
    private final Inventory top;

    public InventoryView(Player player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }
}
