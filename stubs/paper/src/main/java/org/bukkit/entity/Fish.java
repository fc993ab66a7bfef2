// Stand-in for the Paper server API: a kind of mob the plugins test for; the stand-in spawns none of this kind.
package org.bukkit.entity;

public interface Fish {
}
