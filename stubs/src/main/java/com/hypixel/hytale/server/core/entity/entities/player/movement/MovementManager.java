// Stand-in for the Hytale server: a player's movement settings. The default settings come from
// a template; applying them makes them the settings the player moves with.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementManager {
    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>();

    private MovementSettings defaultSettings;
    private MovementSettings settings;

    public MovementManager(MovementConfig template) {
        defaultSettings = template.getSettings();
        settings = template.getSettings();
    }

    public static ComponentType<EntityStore, MovementManager> getComponentType() { return TYPE; }

    public void setDefaultSettings(MovementConfig template, PhysicsValues physics, GameMode gameMode) {
        defaultSettings = template.getSettings();
    }

    public MovementSettings getDefaultSettings() { return defaultSettings; }

    public void applyDefaultSettings() { settings = defaultSettings.copy(); }

    /** The settings the player moves with. */
    public MovementSettings getSettings() { return settings; }

    /** Sends the settings to the client; the stand-in has no client to send them to. */
    public void update(PacketHandler handler) {
    }
}
