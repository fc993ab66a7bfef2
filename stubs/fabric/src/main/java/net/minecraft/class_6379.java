// Stand-in for the Minecraft client: an element that can be selected (Selectable).
package net.minecraft;

public interface class_6379 {
}
