// Stand-in for the Hytale server: a group of systems.
package com.hypixel.hytale.component;

public class SystemGroup<ECS> {
}
