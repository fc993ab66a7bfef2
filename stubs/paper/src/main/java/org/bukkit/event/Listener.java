// Stand-in for the Paper server API: a holder of event handlers.
package org.bukkit.event;

public interface Listener {
}
