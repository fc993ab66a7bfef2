// Stand-in for the Paper server API: an item's name, lore, flags, enchantments, attribute modifiers, plugin data, model data, unbreakable flag and damage.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Paper's ItemMeta is an interface made by the item factory and is not Java-serializable; here it
 * is an abstract class with one implementation, which create() builds.
 */
public abstract class ItemMeta implements Cloneable, Serializable {
    private static final MiniMessage MM = MiniMessage.miniMessage();

    /** Every item's meta can be damaged, as on the real server. */
    private static final class Meta extends ItemMeta implements Damageable {
    }

    public static ItemMeta create() {
        return new Meta();
    }

    private transient Component displayName;
    private transient List<Component> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private ImmutableMultimap<Attribute, AttributeModifier> modifiers;
    private PersistentDataContainer data = new PersistentDataContainer();
    private Integer customModelData;
    private boolean unbreakable;
    private int damage;

    public Component displayName() {
        return displayName;
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }

    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    public void lore(List<? extends Component> lines) {
        lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    public boolean hasLore() {
        return lore != null;
    }

    public void addItemFlags(ItemFlag... add) {
        flags.addAll(List.of(add));
    }

    public void removeItemFlags(ItemFlag... remove) {
        List.of(remove).forEach(flags::remove);
    }

    public boolean hasItemFlag(ItemFlag flag) {
        return flags.contains(flag);
    }

    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    public Map<Enchantment, Integer> getEnchants() {
        return new LinkedHashMap<>(enchants);
    }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Without ignoreLevelRestriction only the maximum is checked, so a level of 0 or below is
        // accepted; Paper also rejects levels under the enchantment's start level.
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    public boolean removeEnchant(Enchantment enchantment) {
        return enchants.remove(enchantment) != null;
    }

    public boolean hasAttributeModifiers() {
        return modifiers != null && !modifiers.isEmpty();
    }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers() {
        return modifiers;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    public int getCustomModelData() {
        // Throws NullPointerException from unboxing when no model data is set, where Paper throws
        // IllegalStateException.
        return customModelData;
    }

    public boolean isUnbreakable() {
        return unbreakable;
    }

    /**
     * Nothing here sets damage, so a meta made by create() reads 0.
     */
    public int getDamage() {
        return damage;
    }

    public boolean isEmpty() {
        return equals(create());
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    private List<Object> state() {
        return java.util.Arrays.asList(displayName, lore, flags, enchants, modifiers, data, customModelData, unbreakable, damage);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.state().equals(state());
    }

    @Override
    public int hashCode() {
        return state().hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(displayName == null ? null : MM.serialize(displayName));
        out.writeObject(lore == null ? null : new ArrayList<>(lore.stream().map(MM::serialize).toList()));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String name = (String) in.readObject();
        List<String> lines = (List<String>) in.readObject();
        displayName = name == null ? null : MM.deserialize(name);
        lore = lines == null ? null : new ArrayList<>(lines.stream().map(MM::deserialize).toList());
    }
}
