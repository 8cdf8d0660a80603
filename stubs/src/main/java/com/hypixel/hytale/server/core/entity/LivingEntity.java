// Stand-in for the Hytale server: an entity with stats.
package com.hypixel.hytale.server.core.entity;

public abstract class LivingEntity extends Entity {
    private final StatModifiersManager statModifiersManager = new StatModifiersManager();
}
