// Stand-in for the Hytale server: holds the components of each entity, keyed by its Ref.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store<ECS> {
    private final Map<Ref<ECS>, Holder<ECS>> entities = new ConcurrentHashMap<>();

    public Ref<ECS> addEntity(Holder<ECS> holder) {
        Ref<ECS> ref = new Ref<>();
        entities.put(ref, holder);
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        entities.remove(ref);
        ref.invalidate();
    }

    /** The component, or null when the entity has none or is gone. */
    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Holder<ECS> h = entities.get(ref);
        return h == null ? null : h.getComponent(type);
    }

    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T value) {
        Holder<ECS> h = entities.get(ref);
        if (h == null) throw new IllegalStateException("entity is not in the store");
        h.putComponent(type, value);
    }
}
