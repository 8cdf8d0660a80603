// Stand-in for the Hytale server: where a system is ordered among others.
package com.hypixel.hytale.component.dependency;

public class Dependency<ECS> {
}
