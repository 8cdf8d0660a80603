// Stand-in for the Hytale server: a named group of systems.
package com.hypixel.hytale.component;

public class SystemGroup<ECS> {
    private final String name;

    public SystemGroup(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
