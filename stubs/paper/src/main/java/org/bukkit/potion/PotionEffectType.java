// Stand-in for the Paper server API: potion effect types, looked up by name.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    static {
        // Only these types exist here; other names Paper resolves, such as LUCK, give null.
        for (String name : ("SPEED SLOWNESS HASTE MINING_FATIGUE STRENGTH INSTANT_HEALTH INSTANT_DAMAGE JUMP_BOOST NAUSEA "
                + "REGENERATION RESISTANCE FIRE_RESISTANCE WATER_BREATHING INVISIBILITY BLINDNESS NIGHT_VISION HUNGER "
                + "WEAKNESS POISON WITHER GLOWING LEVITATION SLOW_FALLING ABSORPTION DARKNESS").split(" ")) {
            BY_NAME.put(name, new PotionEffectType(name));
        }
    }

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    public static PotionEffectType getByName(String name) {
        return BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return name;
    }
}
