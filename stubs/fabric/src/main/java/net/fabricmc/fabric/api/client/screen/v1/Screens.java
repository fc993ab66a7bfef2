// Stand-in for the Minecraft client with the Fabric loader and Fabric API: access to a screen's widgets.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {
    }

    /** The screen's own widget list: a widget added to it is on the screen. */
    public static List<class_339> getButtons(class_437 screen) {
        return screen.method_25396();
    }
}
