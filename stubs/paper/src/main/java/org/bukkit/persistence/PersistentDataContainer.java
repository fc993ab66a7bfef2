// Stand-in for the Paper server API: plugin data kept on an item or entity under namespaced keys.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Serializable {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The type argument is ignored and the value is stored as given; Paper first converts it
        // to its primitive form through the type.
        values.put(key, Objects.requireNonNull(value));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v != null && !type.getComplexType().isInstance(v))
            throw new IllegalArgumentException("The found tag for " + key + " is not a " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C v = get(key, type);
        return v != null ? v : defaultValue;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
