// Stand-in for the Hytale server: a player's voice settings (none that the plugin reads).
package com.hypixel.hytale.server.core.modules.entity.player;

public class PlayerVoiceSettings {
}
