// Stand-in for the Hytale server: loads the plugin named by manifest.json on the classpath,
// holds what it registers, and reads console lines (see Console) from stdin until "stop".
//   java ... com.hypixel.hytale.server.core.HytaleServer [serverFolder]   (default: run)
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "HytaleServer scheduler");
        t.setDaemon(true);
        return t;
    });
    private static volatile HytaleServer current;

    public final Path root;
    private final PrintStream out;
    public final Universe universe;
    public final PermissionsModule permissions = new PermissionsModule();
    public final DamageModule damageModule = new DamageModule();
    public final Map<String, AbstractPlayerCommand> commands = new ConcurrentHashMap<>();
    public final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();
    public final List<BiPredicate<PacketHandler, Packet>> inboundAdapters = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();
    private final PluginManager plugins = new PluginManager();
    /** Where the plugin's asset pack (Common/, Server/) lies. */
    public Path assetPack;

    /** A new server becomes the current one, the one HytaleServer.get() answers. */
    public HytaleServer(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
        current = this;
        this.universe = new Universe();
    }

    public static HytaleServer get() { return current; }

    public void start() throws Exception { assetPack = plugins.load(this); }

    public void stop() {
        plugins.shutdown();
        for (World w : universe.getWorlds().values()) w.shutdown();
        println("Server stopped.");
    }

    @SuppressWarnings("unchecked")
    public <E> void addListener(Class<E> type, Consumer<E> listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    public void dispatch(Object event) {
        for (Consumer<Object> l : listeners.getOrDefault(event.getClass(), List.of())) l.accept(event);
    }

    public void println(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        Console console = new Console(server);
        server.println("Stand-in Hytale server ready. Type 'help' for the console lines.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line)) return;
        }
        server.stop();
    }
}
