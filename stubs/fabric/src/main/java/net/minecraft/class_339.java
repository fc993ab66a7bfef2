// Stand-in for the Minecraft client: a widget with a message, a position, a size, an active and a visible flag (ClickableWidget).
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_6379 {
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private final class_2561 message;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return focused;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /** How the console lists this widget. */
    public String describe() {
        return "\"" + message.getString() + "\" at " + x + "," + y + " size " + width + "x" + height + (field_22763 ? "" : " (inactive)");
    }
}
