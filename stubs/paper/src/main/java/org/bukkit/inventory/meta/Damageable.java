// Stand-in for the Paper server API: an item meta with damage.
package org.bukkit.inventory.meta;

public interface Damageable {
    int getDamage();
}
