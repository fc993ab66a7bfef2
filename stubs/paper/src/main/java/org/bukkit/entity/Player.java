// Stand-in for the Paper server API: a player: messages are printed under its name, permissions are granted from the console (no op).
package org.bukkit.entity;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player extends HumanEntity {
    private final String name;
    private final Set<String> permissions = new TreeSet<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView openView;
    private ItemStack cursor;
    private boolean sneaking;
    private boolean sprinting;
    private boolean flying;
    private int foodLevel = 20;
    private float saturation = 5f;
    private int exp;

    public Player(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String describe() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        say(Server.plain(message));
    }

    public void sendActionBar(Component message) {
        say("(action bar) " + Server.plain(message));
    }

    public void showTitle(Title title) {
        say("(title) " + Server.plain(title.title()) + " / " + Server.plain(title.subtitle()));
    }

    private void say(String text) {
        Bukkit.getServer().print("[" + name + "] " + text);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    public void removePermission(String permission) {
        permissions.remove(permission);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.stream().map(PermissionAttachmentInfo::new).collect(Collectors.toSet());
    }

    public boolean performCommand(String command) {
        return Bukkit.getServer().dispatchCommand(this, command);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public ItemStack getItemOnCursor() {
        return cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /** The open view; the player's own inventory when nothing else is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(this, inventory);
    }

    /**
     * Unlike Paper, no InventoryOpenEvent fires here, so the view always opens; in Paper a
     * cancelled open makes this return null.
     */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(this, top);
        say("(opened) " + Server.plain(top.title()));
        return openView;
    }

    public void closeInventory() {
        if (openView == null) return;
        InventoryView view = openView;
        openView = null;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    public void updateInventory() {
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        say("(sound) " + sound);
    }

    @Override
    protected void die() {
        super.die();
        setHealth(getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
    }

    @Override
    public void remove() {
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * Derived from the flying flag alone, whereas Paper reports whether the player actually
     * touches the ground.
     */
    public boolean isOnGround() {
        return !flying;
    }

    public void giveExp(int amount) {
        exp += amount;
        say("(exp) +" + amount + " = " + exp);
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }
}
