// Stand-in for the Paper server API: item and block types, with stack size, durability and the main-hand attack modifiers of weapons and tools.
package org.bukkit;

import java.util.Locale;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, BEDROCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS,
    RED_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE, DIAMOND, STICK, ARROW, APPLE, PAPER, BOOK,
    ENCHANTED_BOOK(1, 0, 0, 0), ZOMBIE_SPAWN_EGG, COW_SPAWN_EGG,
    WOODEN_SWORD(1, 59, 3, -2.4), STONE_SWORD(1, 131, 4, -2.4), IRON_SWORD(1, 250, 5, -2.4),
    DIAMOND_SWORD(1, 1561, 6, -2.4), NETHERITE_SWORD(1, 2031, 7, -2.4),
    IRON_AXE(1, 250, 8, -3.1), DIAMOND_AXE(1, 1561, 8, -3.0), NETHERITE_AXE(1, 2031, 9, -3.0),
    IRON_PICKAXE(1, 250, 3, -2.8), DIAMOND_PICKAXE(1, 1561, 4, -2.8), NETHERITE_PICKAXE(1, 2031, 5, -2.8),
    IRON_SHOVEL(1, 250, 3.5, -3.0), DIAMOND_SHOVEL(1, 1561, 4.5, -3.0),
    TRIDENT(1, 250, 8, -2.9), BOW(1, 384, 0, 0), CROSSBOW(1, 465, 0, 0),
    IRON_BOOTS(1, 195, 0, 0), DIAMOND_HELMET(1, 363, 0, 0), DIAMOND_CHESTPLATE(1, 528, 0, 0),
    DIAMOND_LEGGINGS(1, 495, 0, 0), DIAMOND_BOOTS(1, 429, 0, 0);

    private final int maxStackSize;
    private final short maxDurability;
    private final double attackDamage;
    private final double attackSpeed;

    Material() {
        this(64, 0, 0, 0);
    }

    Material(int maxStackSize, int maxDurability, double attackDamage, double attackSpeed) {
        this.maxStackSize = maxStackSize;
        this.maxDurability = (short) maxDurability;
        this.attackDamage = attackDamage;
        this.attackSpeed = attackSpeed;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public Multimap<Attribute, AttributeModifier> getDefaultAttributeModifiers(EquipmentSlot slot) {
        ImmutableMultimap.Builder<Attribute, AttributeModifier> modifiers = ImmutableMultimap.builder();
        // Only main-hand attack modifiers are produced here; Paper also gives armour pieces such
        // as DIAMOND_HELMET armour and toughness modifiers in their armour slot, which this stub
        // returns empty.
        if (slot == EquipmentSlot.HAND && attackDamage != 0) {
            modifiers.put(Attribute.ATTACK_DAMAGE, new AttributeModifier(NamespacedKey.minecraft("base_attack_damage"), attackDamage));
            modifiers.put(Attribute.ATTACK_SPEED, new AttributeModifier(NamespacedKey.minecraft("base_attack_speed"), attackSpeed));
        }
        return modifiers.build();
    }
}
