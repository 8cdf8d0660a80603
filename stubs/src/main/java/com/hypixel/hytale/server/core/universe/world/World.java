// Stand-in for the Hytale server: a world with its own thread, its entity store, and the
// players and mobs in it.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class World {
    private final EntityStore entityStore = new EntityStore();
    private final Map<UUID, Ref<EntityStore>> players = new ConcurrentHashMap<>();
    private final Map<String, Ref<EntityStore>> mobs = new ConcurrentHashMap<>();
    private final ExecutorService thread;

    public World(String name) {
        thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "WorldThread - " + name);
            t.setDaemon(true);
            return t;
        });
    }

    public EntityStore getEntityStore() { return entityStore; }

    /** The player's entity in this world, or null. */
    public Ref<EntityStore> getEntityRef(UUID uuid) { return players.get(uuid); }

    /** Runs the task on this world's thread. */
    public void execute(Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                HytaleServer.get().println("world task failed: " + e);
            }
        });
    }

    /** Runs the task on this world's thread and waits for it (and for all queued before it). */
    public void executeAndWait(Runnable task) {
        try {
            thread.submit(task).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            HytaleServer.get().println("world task failed: " + e);
        }
    }

    public void addPlayer(UUID uuid, Holder<EntityStore> holder) {
        players.put(uuid, entityStore.getStore().addEntity(holder));
    }

    public void removePlayer(UUID uuid) {
        Ref<EntityStore> ref = players.remove(uuid);
        if (ref != null) entityStore.getStore().removeEntity(ref);
    }

    public void addMob(String id, Holder<EntityStore> holder) {
        mobs.put(id, entityStore.getStore().addEntity(holder));
    }

    public Ref<EntityStore> getMob(String id) { return mobs.get(id); }

    public void removeMob(String id) {
        Ref<EntityStore> ref = mobs.remove(id);
        if (ref != null) entityStore.getStore().removeEntity(ref);
    }

    public void shutdown() { thread.shutdown(); }
}
