// Stand-in for the Hytale server: movement config assets; BuiltinDefault is the base game's.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.protocol.MovementSettings;

public class MovementConfig {
    private static final AssetMap<MovementConfig> ASSETS = new AssetMap<>();

    static {
        ASSETS.register("BuiltinDefault", new MovementConfig(new MovementSettings(5.5f)));
    }

    private final MovementSettings settings;

    public MovementConfig(MovementSettings settings) { this.settings = settings; }

    public static AssetMap<MovementConfig> getAssetMap() { return ASSETS; }

    public MovementSettings getSettings() { return settings.copy(); }
}
