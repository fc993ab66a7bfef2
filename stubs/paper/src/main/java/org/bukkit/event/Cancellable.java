// Stand-in for the Paper server API: an event whose default outcome a handler can stop.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
