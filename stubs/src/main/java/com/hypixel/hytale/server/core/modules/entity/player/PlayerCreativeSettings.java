// Stand-in for the Hytale server: a player's creative-mode settings (none that the plugin reads).
package com.hypixel.hytale.server.core.modules.entity.player;

public class PlayerCreativeSettings {
}
