// Stand-in for the Minecraft client: a text field (TextFieldWidget): typed characters go in while it is focused, backspace takes the last one out.
package net.minecraft;

public class class_342 extends class_339 {
    private static final int BACKSPACE = 259;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public String method_1882() {
        return text;
    }

    /** Whether the field takes input: visible, active and focused. */
    public boolean method_20315() {
        return field_22764 && field_22763 && method_25370();
    }

    public boolean method_25400(char chr, int modifiers) {
        if (!method_20315()) return false;
        if (chr >= ' ' && chr != 127 && text.length() < maxLength) text += chr;
        return true;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315() || keyCode != BACKSPACE) return false;
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public String describe() {
        return "text field " + super.describe() + " text \"" + text + "\"" + (method_25370() ? " (focused)" : "");
    }
}
