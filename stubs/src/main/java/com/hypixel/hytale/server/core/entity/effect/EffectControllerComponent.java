// Stand-in for the Hytale server: an entity's active effects. An effect with a ModelChange
// sets the entity's model; tryResetModelChange puts the entity's own model back.
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

public class EffectControllerComponent {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE =
        new ComponentType<>();

    /** Effect asset index to remaining duration in seconds. */
    private final Map<Integer, Float> active = new LinkedHashMap<>();
    private String model;

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() { return TYPE; }

    public synchronized int[] getActiveEffectIndexes() {
        return active.keySet().stream().mapToInt(Integer::intValue).toArray();
    }

    public synchronized void addEffect(Ref<EntityStore> ref, EntityEffect effect, float duration,
                                       OverlapBehavior overlap, Store<EntityStore> store) {
        int idx = EntityEffect.getAssetMap().getIndex(effect.getId());
        if (idx < 0 || (active.containsKey(idx) && overlap != OverlapBehavior.OVERWRITE)) return;
        active.put(idx, duration);
        if (effect.getModelChange() != null) model = effect.getModelChange();
    }

    public synchronized void removeEffect(Ref<EntityStore> ref, int effectIndex, Store<EntityStore> store) {
        active.remove(effectIndex);
    }

    public synchronized void tryResetModelChange(Ref<EntityStore> ref, int effectIndex, Store<EntityStore> store) {
        EntityEffect e = EntityEffect.getAssetMap().getAsset(effectIndex);
        if (e != null && e.getModelChange() != null && e.getModelChange().equals(model)) model = null;
    }

    /** Death: every effect ends and the entity's own model comes back. */
    public synchronized void clearEffects() {
        active.clear();
        model = null;
    }

    /** The model an effect changed the entity to, or null for its own. */
    public synchronized String getModel() { return model; }
}
