// Stand-in for the Paper server API: biomes; the flat world is plains throughout.
package org.bukkit.block;

public enum Biome {
    PLAINS
}
