// Stand-in for the Hytale server: the settings a player's client sent, among them the four
// armor hide flags.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record PlayerSettings(
        boolean showEntityMarkers,
        PickupLocation armorItemsPreferredPickupLocation,
        PickupLocation weaponAndToolItemsPreferredPickupLocation,
        PickupLocation usableItemsItemsPreferredPickupLocation,
        PickupLocation solidBlockItemsPreferredPickupLocation,
        PickupLocation miscItemsPreferredPickupLocation,
        PlayerCreativeSettings creativeSettings,
        boolean hideHelmet,
        boolean hideCuirass,
        boolean hideGauntlets,
        boolean hidePants,
        PlayerVoiceSettings voiceSettings) {

    private static final ComponentType<EntityStore, PlayerSettings> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, PlayerSettings> getComponentType() { return TYPE; }

    public static PlayerSettings defaults() {
        return new PlayerSettings(true, PickupLocation.Storage, PickupLocation.Hotbar, PickupLocation.Hotbar,
            PickupLocation.Hotbar, PickupLocation.Storage, new PlayerCreativeSettings(),
            false, false, false, false, new PlayerVoiceSettings());
    }

    /** A copy with the four armor hide flags set as given. */
    public PlayerSettings withHideFlags(boolean helmet, boolean cuirass, boolean gauntlets, boolean pants) {
        return new PlayerSettings(showEntityMarkers, armorItemsPreferredPickupLocation,
            weaponAndToolItemsPreferredPickupLocation, usableItemsItemsPreferredPickupLocation,
            solidBlockItemsPreferredPickupLocation, miscItemsPreferredPickupLocation, creativeSettings,
            helmet, cuirass, gauntlets, pants, voiceSettings);
    }
}
