// Stand-in for the Paper server API: one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public Block getRelative(int dx, int dy, int dz) {
        return new Block(world, x + dx, y + dy, z + dz);
    }

    public Biome getBiome() {
        return Biome.PLAINS;
    }

    /** Breaks the block as a player would, dropping it as an item. */
    public boolean breakNaturally(ItemStack tool) {
        // The tool is ignored and the block drops itself; on Paper drops depend on block and tool,
        // so grass gives dirt.
        Material type = getType();
        if (type.isAir()) return false;
        setType(Material.AIR);
        world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        return true;
    }
}
