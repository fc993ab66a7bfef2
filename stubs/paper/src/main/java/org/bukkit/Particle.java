// Stand-in for the Paper server API: the particles the plugins and their enchant files name.
package org.bukkit;

public enum Particle {
    CLOUD, CRIT, ENCHANT, EXPLOSION, FLAME, HAPPY_VILLAGER, HEART, SMOKE, SNOWFLAKE
}
