// Stand-in for the Hytale server: one resistance of an effect against a damage cause.
package com.hypixel.hytale.server.core.modules.entity.damage;

public class ResistanceModifier {
    public enum ResistanceCalculationType { PERCENT }

    private final ResistanceCalculationType type;
    private final float value;

    public ResistanceModifier(ResistanceCalculationType type, float value) {
        this.type = type;
        this.value = value;
    }

    /** PERCENT: amount x (1 - value). */
    public float apply(float amount) {
        return type == ResistanceCalculationType.PERCENT ? amount * (1f - value) : amount;
    }
}
