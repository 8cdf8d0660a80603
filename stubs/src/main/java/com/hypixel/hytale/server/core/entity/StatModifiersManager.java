// Stand-in for the Hytale server: recalculates stat modifiers. The stand-in's EntityStatMap works
// its maxima out on every read, so a request to recalculate has nothing left to do.
package com.hypixel.hytale.server.core.entity;

public class StatModifiersManager {
    public void scheduleRecalculate() {
    }
}
