// Stand-in for the Paper server API: a player-like entity.
package org.bukkit.entity;

public abstract class HumanEntity extends LivingEntity {
}
