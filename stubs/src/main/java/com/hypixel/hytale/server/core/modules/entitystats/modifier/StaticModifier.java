// Stand-in for the Hytale server: a fixed amount, added to or multiplied with a stat bound.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

public class StaticModifier extends Modifier {
    public enum CalculationType { ADDITIVE, MULTIPLICATIVE }

    private final CalculationType calculationType;
    private final float amount;

    public StaticModifier(ModifierTarget target, CalculationType calculationType, float amount) {
        super(target);
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public CalculationType getCalculationType() { return calculationType; }

    public float getAmount() { return amount; }
}
