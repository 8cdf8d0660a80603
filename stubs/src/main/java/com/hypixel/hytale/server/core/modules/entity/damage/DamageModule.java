// Stand-in for the Hytale server: the damage path. A hit runs every registered event system for
// Damage (the filter group), then the target's active effects' resistances for the cause, then
// lowers the target's Health.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class DamageModule {
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>();

    public static DamageModule get() { return HytaleServer.get().damageModule; }

    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }

    /** Deals the hit on the world thread; answers the Health the target is left with. */
    @SuppressWarnings("unchecked")
    public float executeDamage(Store<EntityStore> store, Ref<EntityStore> target, Damage damage) {
        ArchetypeChunk<EntityStore> chunk = new ArchetypeChunk<>(List.of(target));
        for (EntityEventSystem<EntityStore, ?> system : HytaleServer.get().systems) {
            if (system.getEventType() == Damage.class) {
                ((EntityEventSystem<EntityStore, Damage>) system).handle(0, chunk, store, new CommandBuffer<>(), damage);
            }
        }
        DamageCause cause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
        EffectControllerComponent effects = store.getComponent(target, EffectControllerComponent.getComponentType());
        if (effects != null && cause != null) {
            for (int idx : effects.getActiveEffectIndexes()) {
                EntityEffect effect = EntityEffect.getAssetMap().getAsset(idx);
                ResistanceModifier[] mods = effect == null ? null : effect.getDamageResistanceValues().get(cause);
                if (mods == null) continue;
                for (ResistanceModifier m : mods) damage.setAmount(m.apply(damage.getAmount()));
            }
        }
        EntityStatValue health = store.getComponent(target, EntityStatMap.getComponentType())
            .get(EntityStatType.getAssetMap().getIndex("Health"));
        health.set(Math.max(0f, health.get() - damage.getAmount()));
        return health.get();
    }
}
