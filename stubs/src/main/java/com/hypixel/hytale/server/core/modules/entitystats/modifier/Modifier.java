// Stand-in for the Hytale server: a change to one bound of a stat.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

public abstract class Modifier {
    public enum ModifierTarget { MAX }

    private final ModifierTarget target;

    protected Modifier(ModifierTarget target) { this.target = target; }

    public ModifierTarget getTarget() { return target; }
}
