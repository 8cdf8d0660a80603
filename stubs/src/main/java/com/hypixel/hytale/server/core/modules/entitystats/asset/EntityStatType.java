// Stand-in for the Hytale server: stat type assets of the base game.
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.hypixel.hytale.assetstore.AssetMap;

public class EntityStatType {
    private static final AssetMap<EntityStatType> ASSETS = new AssetMap<>();

    static {
        for (String id : new String[] {"Health", "Stamina", "Mana"}) ASSETS.register(id, new EntityStatType(id));
    }

    private final String id;

    public EntityStatType(String id) { this.id = id; }

    public static AssetMap<EntityStatType> getAssetMap() { return ASSETS; }
}
