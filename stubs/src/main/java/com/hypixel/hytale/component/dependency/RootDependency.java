// Stand-in for the Hytale server: the ordering "after every other system".
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<ECS> extends Dependency<ECS> {
    public static <ECS> Set<Dependency<ECS>> lastSet() { return Set.of(new RootDependency<>()); }
}
