// Stand-in for the Hytale server: an entity's physical values (none that the plugin reads).
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PhysicsValues {
    private static final ComponentType<EntityStore, PhysicsValues> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, PhysicsValues> getComponentType() { return TYPE; }
}
