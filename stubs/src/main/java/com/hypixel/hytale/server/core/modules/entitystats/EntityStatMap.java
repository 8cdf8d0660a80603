// Stand-in for the Hytale server: an entity's stats by stat type index.
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityStatMap {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE = new ComponentType<>();

    private final Map<Integer, EntityStatValue> stats = new ConcurrentHashMap<>();

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() { return TYPE; }

    public void add(int index, float baseMax) { stats.put(index, new EntityStatValue(baseMax)); }

    public EntityStatValue get(int index) { return stats.get(index); }

    public void putModifier(int index, String key, Modifier modifier) {
        EntityStatValue v = stats.get(index);
        if (v != null) v.modifiers.put(key, modifier);
    }

    public void removeModifier(int index, String key) {
        EntityStatValue v = stats.get(index);
        if (v != null) v.modifiers.remove(key);
    }
}
