// Stand-in for the Paper server API: a display entity.
package org.bukkit.entity;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1f;

    public Billboard getBillboard() {
        return billboard;
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    /**
     * Only stored here; in Paper this scales how far away clients render the display.
     */
    public void setViewRange(float range) {
        viewRange = range;
    }
}
