// Stand-in for the Hytale server: what adding an effect that is already active does.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

public enum OverlapBehavior {
    OVERWRITE
}
