// Stand-in for the Paper server API: the registry of vanilla enchantments.
package org.bukkit;

import java.util.Iterator;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = new Registry<>() {
        @Override
        public Enchantment get(NamespacedKey key) {
            return Enchantment.byKey(key);
        }

        @Override
        public Iterator<Enchantment> iterator() {
            return Enchantment.values().iterator();
        }
    };

    T get(NamespacedKey key);
}
