// Stand-in for the Paper server API: a floating text; a change of its text is printed to the console.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Server;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private Color background;
    private boolean defaultBackground;
    private boolean shadowed;
    private TextAlignment alignment = TextAlignment.CENTER;
    private int lineWidth = 200;

    public Component text() {
        return text;
    }

    public void text(Component text) {
        boolean changed = !Server.plain(text).equals(Server.plain(this.text));
        this.text = text;
        if (changed && isValid() && getWorld().getEntity(getUniqueId()) != null)
            Bukkit.getServer().print("[" + getWorld().getName() + "] " + super.describe() + " text: " + shown());
    }

    private String shown() {
        return Server.plain(text).replace("\n", " | ");
    }

    public Color getBackgroundColor() {
        return background;
    }

    public void setBackgroundColor(Color color) {
        background = color;
    }

    public boolean isDefaultBackground() {
        return defaultBackground;
    }

    public void setDefaultBackground(boolean value) {
        defaultBackground = value;
    }

    public void setShadowed(boolean value) {
        shadowed = value;
    }

    public void setAlignment(TextAlignment value) {
        alignment = value;
    }

    /**
     * Shadow, alignment and line width are only stored here and never read. In Paper they change
     * how clients lay out and draw the text.
     */
    public void setLineWidth(int width) {
        lineWidth = width;
    }

    @Override
    public String describe() {
        return super.describe() + " [" + getBillboard() + (background != null ? ", background " + background : defaultBackground ? ", default background" : "") + "] \"" + shown() + "\"";
    }
}
