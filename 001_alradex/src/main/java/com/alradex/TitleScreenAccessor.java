/*
 * Client-only interface with a single method, addMyButton, which takes no arguments and returns
 * nothing.
 */
package com.alradex;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public interface TitleScreenAccessor {
    void addMyButton();
}
