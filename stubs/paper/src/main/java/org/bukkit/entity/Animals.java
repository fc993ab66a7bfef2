// Stand-in for the Paper server API: an animal (a cow).
package org.bukkit.entity;

public class Animals extends Creature {
}
