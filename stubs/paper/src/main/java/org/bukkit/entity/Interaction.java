// Stand-in for the Paper server API: an invisible click box.
package org.bukkit.entity;

public class Interaction extends Entity {
    private float width = 1f;
    private float height = 1f;
    private boolean responsive;

    public float getInteractionWidth() {
        return width;
    }

    public void setInteractionWidth(float width) {
        this.width = width;
    }

    public float getInteractionHeight() {
        return height;
    }

    public void setInteractionHeight(float height) {
        this.height = height;
    }

    public boolean isResponsive() {
        return responsive;
    }

    public void setResponsive(boolean responsive) {
        this.responsive = responsive;
    }

    @Override
    public String describe() {
        return super.describe() + " [" + width + " x " + height + "]";
    }
}
