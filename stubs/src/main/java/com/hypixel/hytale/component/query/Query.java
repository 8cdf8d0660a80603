// Stand-in for the Hytale server: which entities a system runs for.
package com.hypixel.hytale.component.query;

public interface Query<ECS> {
}
