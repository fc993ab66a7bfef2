// Stand-in for the Paper server API: a plain flat world (bedrock at y 0, dirt to y 3, grass at y 4) with its entities, blocks, time and weather.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.ItemStack;

public class World {
    private final String name;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Set<List<Integer>> generatedChunks = new HashSet<>();
    /**
     * Time and weather never change in this stub; on Paper the time advances every tick and
     * weather comes and goes.
     */
    private final long time = 1000;
    private final boolean storm = false;
    private final boolean thundering = false;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 5, 0.5);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        EntityType kind = EntityType.of(type);
        T entity = type.cast(kind.create());
        Location at = location.clone();
        at.setWorld(this);
        entity.setup(kind, at);
        if (function != null) function.accept(entity);
        entities.put(entity.getUniqueId(), entity);
        chunkAt(at);
        print("+ " + entity.describe() + " at " + at.format());
        return entity;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), null);
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    /** Called by Entity.remove(). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getUniqueId()) != null) print("- " + entity.describe());
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Material getType(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        if (set != null) return set;
        return y == 0 ? Material.BEDROCK : y > 0 && y < 4 ? Material.DIRT : y == 4 ? Material.GRASS_BLOCK : Material.AIR;
    }

    public void setType(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    /** Unloads a chunk: its non-persistent entities are gone, as on the real server. */
    public void unloadChunk(int x, int z) {
        // Persistent entities stay listed and reachable after the unload here, whereas Paper drops
        // a chunk's entities from the world until the chunk loads again.
        for (Entity e : getEntities()) {
            Location l = e.getLocation();
            if (!e.isPersistent() && l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) e.remove();
        }
        print("chunk " + x + ", " + z + " unloaded");
    }

    /** Loads a chunk; it is new the first time anything in it is touched. */
    public Chunk loadChunk(int x, int z) {
        Chunk chunk = new Chunk(this, x, z);
        boolean fresh = generatedChunks.add(List.of(x, z));
        print("chunk " + x + ", " + z + " loaded" + (fresh ? " (new)" : ""));
        // The load event fires on every call, even for a chunk already loaded, unlike Paper, which
        // fires it only when the chunk actually loads.
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk, fresh));
        return chunk;
    }

    private void chunkAt(Location l) {
        generatedChunks.add(List.of(l.getBlockX() >> 4, l.getBlockZ() >> 4));
    }

    public long getTime() {
        return time;
    }

    public boolean hasStorm() {
        return storm;
    }

    public boolean isThundering() {
        return thundering;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("sound " + sound + " at " + location.format() + " (volume " + volume + ", pitch " + pitch + ")");
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        print(count + " " + particle + " particles at " + location.format() + " (spread " + offsetX + ")");
    }

    public void strikeLightning(Location location) {
        print("lightning strikes at " + location.format());
    }

    public void strikeLightningEffect(Location location) {
        print("lightning effect at " + location.format());
    }

    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        print("explosion of power " + power + " at " + location.format() + (setFire ? ", fire" : "") + (breakBlocks ? ", breaking blocks" : ""));
        return true;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        print("dropped " + item.getType() + " x" + item.getAmount() + " at " + location.format());
    }

    private void print(String line) {
        Bukkit.getServer().print("[" + name + "] " + line);
    }
}
