// Stand-in for the Hytale server: a handle to one entity of a store; invalid once it is removed.
package com.hypixel.hytale.component;

public class Ref<ECS> {
    private volatile boolean valid = true;

    public boolean isValid() { return valid; }

    void invalidate() { valid = false; }
}
