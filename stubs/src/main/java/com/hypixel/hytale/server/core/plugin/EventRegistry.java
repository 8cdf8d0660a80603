// Stand-in for the Hytale server: registers a plugin's event listeners with the server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;

import java.util.function.Consumer;

public class EventRegistry {
    /** The listener hears every event of the type, from every world. */
    public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
        HytaleServer.get().addListener(type, listener);
    }
}
