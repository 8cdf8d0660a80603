// Stand-in for the Hytale server: the permissions each player holds ("op NAME" grants "*").
package com.hypixel.hytale.server.core.permissions;

import com.hypixel.hytale.server.core.HytaleServer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsModule {
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return HytaleServer.get().permissions; }

    public void grant(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    /** "*" stands for every permission. */
    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> p = granted.get(uuid);
        return p != null && (p.contains("*") || p.contains(permission));
    }
}
