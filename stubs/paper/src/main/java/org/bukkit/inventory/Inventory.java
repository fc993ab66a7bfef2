// Stand-in for the Paper server API: a titled set of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final ItemStack[] slots;
    private final Component title;

    public Inventory(int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public Component title() {
        return title;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** The slots addItem fills. */
    protected int storageSize() {
        return slots.length;
    }

    /** Stacks onto similar items first, then fills empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Works on a copy, so the caller's stack keeps its amount and no slot holds the passed
            // instance. Paper's addItem can change the passed stack and store it directly.
            ItemStack item = items[i].clone();
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                ItemStack in = slots[s];
                if (in == null || !in.isSimilar(item)) continue;
                int moved = Math.min(item.getAmount(), in.getType().getMaxStackSize() - in.getAmount());
                in.setAmount(in.getAmount() + Math.max(0, moved));
                item.setAmount(item.getAmount() - Math.max(0, moved));
            }
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (slots[s] != null) continue;
                ItemStack put = item.clone();
                put.setAmount(Math.min(item.getAmount(), item.getType().getMaxStackSize()));
                slots[s] = put;
                item.setAmount(item.getAmount() - put.getAmount());
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }
}
