// Stand-in for the Paper server API: an entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    private final UUID uuid = UUID.randomUUID();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private boolean persistent = true;
    private boolean removed;
    private int fireTicks;
    private int freezeTicks;

    /** Called by the world when it spawns the entity. */
    public void setup(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public int getEntityId() {
        return id;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds here. Paper's teleport returns false when the move can't happen, for example
     * for a removed entity or one carrying passengers.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        Server.print(this, "teleported to " + location.format());
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    public boolean isValid() {
        return !removed;
    }

    public Vector getVelocity() {
        return new Vector(velocity.getX(), velocity.getY(), velocity.getZ());
    }

    public void setVelocity(Vector v) {
        velocity = v;
        Server.print(this, "velocity " + v);
    }

    /**
     * Only stored; no physics in this stub reads it, unlike Paper, where it decides whether the
     * entity falls.
     */
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
        Server.print(this, "fire ticks " + ticks);
    }

    public int getFreezeTicks() {
        return freezeTicks;
    }

    public void setFreezeTicks(int ticks) {
        freezeTicks = ticks;
        Server.print(this, "freeze ticks " + ticks);
    }

    public boolean isFrozen() {
        return freezeTicks >= 140;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** How the console names this entity. */
    public String describe() {
        return type + " #" + id;
    }
}
