// Stand-in for the Paper server API: an arrow, with the entity that shot it.
package org.bukkit.entity;

public class Projectile extends Entity {
    private LivingEntity shooter;

    public LivingEntity getShooter() {
        return shooter;
    }

    public void setShooter(LivingEntity shooter) {
        this.shooter = shooter;
    }
}
