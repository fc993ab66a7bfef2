// Stand-in for the Paper server API: an amount added to an attribute.
package org.bukkit.attribute;

import java.io.Serializable;

import org.bukkit.NamespacedKey;

public class AttributeModifier implements Serializable {
    private final NamespacedKey key;
    private final double amount;

    public AttributeModifier(NamespacedKey key, double amount) {
        this.key = key;
        this.amount = amount;
    }

    public double getAmount() {
        return amount;
    }
}
