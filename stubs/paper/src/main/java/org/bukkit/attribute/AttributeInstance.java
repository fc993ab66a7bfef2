// Stand-in for the Paper server API: an entity's value of one attribute.
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(double base) {
        this.base = base;
    }

    public double getValue() {
        return base;
    }
}
