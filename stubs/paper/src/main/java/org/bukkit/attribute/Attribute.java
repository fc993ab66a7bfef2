// Stand-in for the Paper server API: entity and item attributes.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH, ATTACK_DAMAGE, ATTACK_SPEED
}
