// Stand-in for the Paper server API: a hostile mob.
package org.bukkit.entity;

public class Monster extends Creature {
}
