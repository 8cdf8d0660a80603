// Stand-in for the Hytale server: damage cause assets of the base game.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.assetstore.AssetMap;

public class DamageCause {
    private static final AssetMap<DamageCause> ASSETS = new AssetMap<>();

    static {
        for (String id : new String[] {"Physical", "Fire", "Ice", "Poison"}) ASSETS.register(id, new DamageCause(id));
    }

    private final String id;

    public DamageCause(String id) { this.id = id; }

    public static AssetMap<DamageCause> getAssetMap() { return ASSETS; }

    public String getId() { return id; }
}
