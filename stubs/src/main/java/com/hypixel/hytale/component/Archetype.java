// Stand-in for the Hytale server: the set of component types a system asks for; empty matches all.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<ECS> implements Query<ECS> {
    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(); }
}
