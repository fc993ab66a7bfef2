// Stand-in for the Minecraft client: the draw context (DrawContext); it records the text drawn, which the console shows.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final List<String> drawn = new ArrayList<>();

    /** Draws a text centred on x. */
    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawn.add("\"" + text.getString() + "\" centred at " + centerX + "," + y);
    }

    public List<String> drawn() {
        return drawn;
    }
}
