// Stand-in for the Hytale server: an entity effect asset, read from an asset pack's
// Server/Entity/Effects/<id>.json; keeps its id, ModelChange and damage resistances.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.ResistanceModifier;

import java.util.HashMap;
import java.util.Map;

public class EntityEffect {
    private static final AssetMap<EntityEffect> ASSETS = new AssetMap<>();

    private final String id;
    private final String modelChange;
    private Map<String, ResistanceModifier[]> damageResistanceValuesRaw = new HashMap<>();
    private Map<DamageCause, ResistanceModifier[]> damageResistanceValues = new HashMap<>();

    public EntityEffect(String id, String modelChange) {
        this.id = id;
        this.modelChange = modelChange;
    }

    public static AssetMap<EntityEffect> getAssetMap() { return ASSETS; }

    public String getId() { return id; }

    public String getModelChange() { return modelChange; }

    public Map<DamageCause, ResistanceModifier[]> getDamageResistanceValues() { return damageResistanceValues; }
}
