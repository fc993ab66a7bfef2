// Stand-in for the Paper server API: a player's inventory: slots 0-35 storage (0 held), 36-39 armor boots to helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public static final int HELD = 0;
    public static final int BOOTS = 36;
    public static final int OFF_HAND = 40;

    public PlayerInventory() {
        super(41, Component.text("Inventory"));
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(HELD);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(HELD, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    /** Boots, leggings, chestplate, helmet; null where nothing is worn. */
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), BOOTS, BOOTS + 4);
    }
}
