// Stand-in for the Hytale server: assets of one type by id and by index (-1 when absent).
package com.hypixel.hytale.assetstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetMap<T> {
    private final List<T> assets = new ArrayList<>();
    private final Map<String, Integer> indexes = new HashMap<>();

    /** Adds the asset, or replaces the one with that id at its index. */
    public synchronized void register(String id, T asset) {
        Integer idx = indexes.get(id);
        if (idx != null) {
            assets.set(idx, asset);
        } else {
            indexes.put(id, assets.size());
            assets.add(asset);
        }
    }

    public synchronized int getIndex(String id) { return indexes.getOrDefault(id, -1); }

    public synchronized T getAsset(int index) {
        return index >= 0 && index < assets.size() ? assets.get(index) : null;
    }

    public synchronized T getAsset(String id) { return getAsset(getIndex(id)); }
}
