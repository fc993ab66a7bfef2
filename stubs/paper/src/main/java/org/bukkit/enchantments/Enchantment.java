// Stand-in for the Paper server API: the vanilla enchantments with their maximum levels.
package org.bukkit.enchantments;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public final class Enchantment implements Serializable {
    private static final Map<NamespacedKey, Enchantment> VANILLA = new LinkedHashMap<>();

    static {
        String table = "protection:4 fire_protection:4 feather_falling:4 blast_protection:4 projectile_protection:4 "
                + "respiration:3 aqua_affinity:1 thorns:3 depth_strider:3 frost_walker:2 binding_curse:1 "
                + "sharpness:5 smite:5 bane_of_arthropods:5 knockback:2 fire_aspect:2 looting:3 sweeping_edge:3 "
                + "efficiency:5 silk_touch:1 unbreaking:3 fortune:3 power:5 punch:2 flame:1 infinity:1 "
                + "luck_of_the_sea:3 lure:3 loyalty:3 impaling:5 riptide:3 channeling:1 multishot:1 quick_charge:3 "
                + "piercing:4 mending:1 vanishing_curse:1 soul_speed:3 swift_sneak:3 density:5 breach:4 wind_burst:3";
        for (String entry : table.split(" ")) {
            String[] kv = entry.split(":");
            Enchantment e = new Enchantment(NamespacedKey.minecraft(kv[0]), Integer.parseInt(kv[1]));
            VANILLA.put(e.key, e);
        }
    }

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    /**
     * Looks only in the fixed table above, so any key not listed gives null, including an
     * enchantment that a datapack or plugin would add to Paper's enchantment registry.
     */
    public static Enchantment byKey(NamespacedKey key) {
        return VANILLA.get(key);
    }

    public static Collection<Enchantment> values() {
        return VANILLA.values();
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    private Object readResolve() {
        return byKey(key);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
