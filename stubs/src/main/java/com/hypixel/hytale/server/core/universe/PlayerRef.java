// Stand-in for the Hytale server: a connected player: uuid, name, connection; messages to the
// player are printed on the console as "[NAME] text".
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.io.handlers.game.GamePacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>();

    private final UUID uuid;
    private final String username;
    private final GamePacketHandler packetHandler = new GamePacketHandler(this);

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public PacketHandler getPacketHandler() { return packetHandler; }

    /**
     * The message is only printed on the server console and never reaches the player's client,
     * unlike the Hytale server, which delivers chat messages to the player.
     */
    public void sendMessage(Message message) { HytaleServer.get().println("[" + username + "] " + message); }
}
