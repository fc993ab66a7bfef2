// Stand-in for the Minecraft client with the Fabric loader and Fabric API: the client entrypoint of a mod.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
