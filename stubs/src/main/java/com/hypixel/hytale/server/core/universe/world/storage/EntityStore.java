// Stand-in for the Hytale server: a world's entity storage.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;

public class EntityStore {
    private final Store<EntityStore> store = new Store<>();

    public Store<EntityStore> getStore() { return store; }
}
