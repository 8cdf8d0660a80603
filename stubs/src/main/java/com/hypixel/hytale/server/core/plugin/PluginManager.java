// Stand-in for the Hytale server: loads the plugin whose manifest.json is on the classpath,
// reads the entity effects of its asset pack, and runs its setup(), start() and shutdown().
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class PluginManager {
    private JavaPlugin plugin;

    /** The folder (or jar root) that holds manifest.json and the asset pack. */
    public Path load(HytaleServer server) throws Exception {
        URL url = PluginManager.class.getClassLoader().getResource("manifest.json");
        if (url == null) throw new IllegalStateException("no manifest.json on the classpath");
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            try { FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException ignored) {}
        }
        Path root = Path.of(uri).getParent();
        JsonObject manifest = JsonParser.parseString(Files.readString(root.resolve("manifest.json"))).getAsJsonObject();
        String name = manifest.get("Name").getAsString();
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) loadEffects(root);
        Path dataDir = server.root.resolve("mods").resolve(manifest.get("Group").getAsString() + "_" + name);
        plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
        plugin.setup();
        plugin.start();
        server.println("Loaded plugin " + name + " " + manifest.get("Version").getAsString() + ", data folder " + dataDir);
        return root;
    }

    private static void loadEffects(Path root) throws IOException {
        Path dir = root.resolve("Server/Entity/Effects");
        if (!Files.isDirectory(dir)) return;
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".json")).sorted().toList(); }
        for (Path f : files) {
            String id = f.getFileName().toString().replaceFirst("\\.json$", "");
            JsonObject json = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
            String model = json.has("ModelChange") ? json.get("ModelChange").getAsString() : null;
            EntityEffect.getAssetMap().register(id, new EntityEffect(id, model));
        }
    }

    public void shutdown() {
        if (plugin != null) plugin.shutdown();
    }
}
