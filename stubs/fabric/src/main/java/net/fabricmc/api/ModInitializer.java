// Stand-in for the Minecraft client with the Fabric loader and Fabric API: the main entrypoint of a mod.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
