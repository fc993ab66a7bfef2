// Stand-in for the Minecraft client with the Fabric loader and Fabric API: the side a class is meant for.
package net.fabricmc.api;

public enum EnvType {
    CLIENT, SERVER
}
