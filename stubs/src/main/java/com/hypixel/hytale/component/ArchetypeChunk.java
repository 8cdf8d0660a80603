// Stand-in for the Hytale server: the entities an event system is run for.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(List<Ref<ECS>> refs) { this.refs = refs; }

    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }
}
