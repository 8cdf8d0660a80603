// Stand-in for the Hytale server: registers a plugin's entity systems with the server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class EntityStoreRegistry {
    public void registerSystem(EntityEventSystem<EntityStore, ?> system) {
        HytaleServer.get().systems.add(system);
    }
}
