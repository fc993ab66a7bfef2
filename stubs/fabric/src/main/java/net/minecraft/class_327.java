// Stand-in for the Minecraft client: the text renderer (TextRenderer).
package net.minecraft;

public class class_327 {
}
