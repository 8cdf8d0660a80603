// Stand-in for the Hytale server: finds the entity object behind a Ref.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class EntityUtils {
    private EntityUtils() {}

    /** Players are the only entity objects in the stand-in; a mob answers null. */
    public static Entity getEntity(Ref<EntityStore> ref, Store<EntityStore> store) {
        return store.getComponent(ref, Player.getComponentType());
    }
}
