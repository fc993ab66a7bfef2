// Stand-in for the Paper server API: a potion effect of a type, duration in ticks and amplifier.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + " " + (amplifier + 1) + " for " + duration + " ticks";
    }
}
