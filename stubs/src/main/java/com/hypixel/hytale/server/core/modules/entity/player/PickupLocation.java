// Stand-in for the Hytale server: where picked-up items of a kind go.
package com.hypixel.hytale.server.core.modules.entity.player;

public enum PickupLocation {
    Hotbar, Storage
}
