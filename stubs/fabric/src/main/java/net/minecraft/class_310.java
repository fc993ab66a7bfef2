// Stand-in for the Minecraft client: the client (MinecraftClient): its game folder and the screen it shows.
package net.minecraft;

import java.io.File;

public class class_310 {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    private static class_310 instance;

    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public class_437 field_1755;

    public class_310(File gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Shows a screen, setting it up at the scaled window size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, WIDTH, HEIGHT);
    }
}
