// Stand-in for the Paper server API: a projectile landing, on an entity or on a block.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.CancellableEvent;

public class ProjectileHitEvent extends CancellableEvent {
    private final Projectile projectile;
    private final Entity hit;

    public ProjectileHitEvent(Projectile projectile, Entity hit) {
        this.projectile = projectile;
        this.hit = hit;
    }

    public Projectile getEntity() {
        return projectile;
    }

    public Entity getHitEntity() {
        return hit;
    }
}
