// Stand-in for the Paper server API: an entity with health, potion effects and a killer.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private AttributeInstance maxHealth;
    private double health;
    private Player killer;

    @Override
    public void setup(EntityType type, org.bukkit.Location location) {
        super.setup(type, location);
        maxHealth = new AttributeInstance(type.getMaxHealth());
        health = type.getMaxHealth();
    }

    /**
     * Gives null for every attribute except MAX_HEALTH. In Paper, an entity also returns instances
     * for its other attributes, such as movement speed.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? maxHealth : null;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double value) {
        if (value < 0 || value > maxHealth.getValue()) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth.getValue());
        health = value;
        Server.print(this, "health " + health + "/" + maxHealth.getValue());
        if (health == 0) die();
    }

    /** Deals damage straight to health; the damager is remembered as the killer when a player. */
    public void damage(double amount, Entity source) {
        if (source instanceof Player p) killer = p;
        Server.print(this, "takes " + amount + " damage");
        setHealth(Math.max(0, health - amount));
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    protected void die() {
        Server.print(this, "died" + (killer != null ? ", killed by " + killer.getName() : ""));
        Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
        remove();
    }

    public Player getKiller() {
        return killer;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        Server.print(this, "gets " + effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type) != null) Server.print(this, "loses " + type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }
}
