// Stand-in for the Minecraft client: an element that takes input (Element).
package net.minecraft;

public interface class_364 {
}
