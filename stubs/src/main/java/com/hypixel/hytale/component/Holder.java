// Stand-in for the Hytale server: the components of an entity before it enters a store.
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

public class Holder<ECS> {
    final Map<ComponentType<ECS, ?>, Object> components = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getComponent(ComponentType<ECS, T> type) { return (T) components.get(type); }

    public <T> void putComponent(ComponentType<ECS, T> type, T value) { components.put(type, value); }
}
