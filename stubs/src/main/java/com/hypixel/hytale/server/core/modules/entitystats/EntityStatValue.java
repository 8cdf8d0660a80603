// Stand-in for the Hytale server: one stat of an entity: its current value and its maximum,
// the base maximum with the named MAX modifiers (additive ones first, then multiplicative).
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityStatValue {
    private final float baseMax;
    private float value;
    final Map<String, Modifier> modifiers = new ConcurrentHashMap<>();

    public EntityStatValue(float baseMax) {
        this.baseMax = baseMax;
        this.value = baseMax;
    }

    public float getMax() {
        float add = 0f, mul = 1f;
        for (Modifier m : modifiers.values()) {
            if (!(m instanceof StaticModifier s) || s.getTarget() != Modifier.ModifierTarget.MAX) continue;
            if (s.getCalculationType() == StaticModifier.CalculationType.ADDITIVE) add += s.getAmount();
            else mul *= s.getAmount();
        }
        return (baseMax + add) * mul;
    }

    public float get() { return Math.min(value, getMax()); }

    public void set(float value) { this.value = value; }

    public void fill() { value = getMax(); }
}
