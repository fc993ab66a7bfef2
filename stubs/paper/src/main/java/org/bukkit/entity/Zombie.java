// Stand-in for the Paper server API: a zombie.
package org.bukkit.entity;

public class Zombie extends Monster {
}
