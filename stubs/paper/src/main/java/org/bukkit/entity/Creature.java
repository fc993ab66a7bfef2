// Stand-in for the Paper server API: a mob.
package org.bukkit.entity;

public class Creature extends LivingEntity {
}
