// Stand-in for the Paper server API: entity types, each with the class its entities are and its base health.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class, 20), ZOMBIE(Zombie.class, 20), COW(Animals.class, 10), ARROW(Projectile.class, 0),
    /**
     * Only six constants exist here, unlike Paper's full list. As a result, of throws for any
     * entity class without one, such as Monster or Creature.
     */
    TEXT_DISPLAY(TextDisplay.class, 0), INTERACTION(Interaction.class, 0);

    private final Class<? extends Entity> entityClass;
    private final double maxHealth;

    EntityType(Class<? extends Entity> entityClass, double maxHealth) {
        this.entityClass = entityClass;
        this.maxHealth = maxHealth;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public static EntityType of(Class<?> type) {
        for (EntityType t : values()) if (t.entityClass == type) return t;
        throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName());
    }

    public Entity create() {
        try {
            return entityClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + this, e);
        }
    }
}
