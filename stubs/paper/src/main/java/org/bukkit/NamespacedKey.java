// Stand-in for the Paper server API: a namespace:key identifier.
package org.bukkit;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Serializable {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    public NamespacedKey(String namespace, String key) {
        if (!NAMESPACE.matcher(namespace).matches()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (!KEY.matcher(key).matches()) throw new IllegalArgumentException("Invalid key: " + key);
        // No length limit here; Bukkit rejects a key whose full namespace:key text reaches 256
        // characters.
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" or a bare key in the minecraft namespace; null for malformed text. */
    public static NamespacedKey fromString(String text) {
        // Bukkit throws IllegalArgumentException for null or empty text; this stub returns null.
        if (text == null || text.isEmpty()) return null;
        String[] parts = text.split(":", -1);
        if (parts.length > 2) return null;
        String namespace = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT;
        String key = parts[parts.length - 1];
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) return null;
        return new NamespacedKey(namespace, key);
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
