// Stand-in for the Hytale server: the online players and the worlds (one, "default").
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = Map.of("default", new World("default"));

    public static Universe get() { return HytaleServer.get().universe; }

    public List<PlayerRef> getPlayers() { return new ArrayList<>(players.values()); }

    public PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    public Map<String, World> getWorlds() { return worlds; }

    public World getWorldOf(UUID uuid) {
        for (World w : worlds.values()) if (w.getEntityRef(uuid) != null) return w;
        return null;
    }

    public void addPlayer(PlayerRef player) { players.put(player.getUuid(), player); }

    public void removePlayer(UUID uuid) { players.remove(uuid); }
}
