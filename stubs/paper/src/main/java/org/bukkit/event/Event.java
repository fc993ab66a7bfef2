// Stand-in for the Paper server API: something that happened on the server, handed to the listeners of its class and its supertypes.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
