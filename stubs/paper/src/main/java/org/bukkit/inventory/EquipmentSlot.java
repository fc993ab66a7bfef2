// Stand-in for the Paper server API: where an item is held or worn.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
