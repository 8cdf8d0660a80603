// Stand-in for the Hytale server: the player entity, with its game mode and page manager.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.LivingEntity;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player extends LivingEntity {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    /**
     * The game mode is fixed at Adventure in this stub, with no way to change it; on the real
     * server a player's game mode can be switched, for example to Creative.
     */
    private final GameMode gameMode = GameMode.Adventure;
    private final PageManager pageManager;

    public Player(PlayerRef playerRef) { this.pageManager = new PageManager(playerRef); }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public GameMode getGameMode() { return gameMode; }

    public PageManager getPageManager() { return pageManager; }
}
