package com.alradex.mixin.client;

import com.alradex.TitleScreenAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marked client-only, so Fabric strips this class when running in a server environment. It extends
 * the title screen's superclass, so the screen's own methods are called by their mapped names.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public abstract class TitleScreenMixin extends class_437 implements TitleScreenAccessor {

    protected TitleScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Mixin adds TitleScreenAccessor to class_442, so other code can cast an instance to that
     * interface and call this method.
     */
    @Override
    public void addMyButton() {
        class_4185 button = class_4185.method_46430(class_2561.method_43470("Click Me"), btn -> {
            // Button click logic
            System.out.println("Button clicked from mixin!");
        })
        .method_46433(10, 10)
        .method_46437(100, 20)
        .method_46431();

        // Registered once as a drawable and once as a selectable child.
        this.method_37060(button);
        this.method_25429(button);
    }
}
