/*
 * Runs a server in the test's JVM and captures everything it prints as lines, so tests can send
 * console commands and wait for the answers. The constructor starts the server on a folder and
 * hooks its output. run passes commands to the console, await scans the captured lines from a
 * cursor that only moves forward, and close stops the server once. editConfig chains these steps:
 * it rewrites config.json, sends /grace reload and waits for the answer.
 */
package de.fenmenex.races;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.Console;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.fail;

/** The stand-in server with the plugin loaded from target/classes, driven by console lines. */
final class StandIn implements AutoCloseable {
    final Path dir;
    /**
     * Written by whichever thread the server prints from and read by await, so every access holds
     * this list's lock.
     */
    private final List<String> lines = new ArrayList<>();
    private final Console console;
    /**
     * Index of the first line await has not yet passed; each match moves it just past the matched
     * line.
     */
    private int from;
    private boolean stopped;

    StandIn(Path dir) throws Exception {
        this.dir = dir;
        OutputStream sink = new OutputStream() {
            private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

            @Override
            public void write(int b) {
                // Bytes gather until '\n', and then the whole line is decoded as UTF-8, so
                // multibyte characters are never split; a last line without '\n' is never added.
                if (b != '\n') { buf.write(b); return; }
                synchronized (lines) { lines.add(buf.toString(StandardCharsets.UTF_8)); }
                buf.reset();
            }
        };
        HytaleServer server = new HytaleServer(dir, new PrintStream(sink, true, StandardCharsets.UTF_8));
        server.start();
        console = new Console(server);
    }

    /**
     * The plugin's folder inside the server folder, which holds config.json and the
     * data/<uuid>.json records.
     */
    Path dataDir() { return dir.resolve("mods/de.fenmenex_FenmenexRaces"); }

    JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(dataDir().resolve("config.json"))).getAsJsonObject();
    }

    /** Edits config.json and has the OP reload it; returns the reload's answer. */
    String editConfig(String op, Consumer<JsonObject> edit) throws Exception {
        JsonObject cfg = config();
        edit.accept(cfg);
        Files.writeString(dataDir().resolve("config.json"), cfg.toString());
        run(op + " /grace reload");
        // Awaiting the answer makes sure the reload has finished before the test goes on.
        return await("config reloaded");
    }

    void run(String... consoleLines) {
        for (String l : consoleLines) console.run(l);
    }

    /** The first line after the last one awaited that contains the fragment, waiting up to 10 s. */
    String await(String fragment) {
        // Polls every 50 ms for 10 s. Non-matching lines before the match are passed over and
        // can't be awaited later, so awaits must follow print order.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (int i = from; i < lines.size(); i++) {
                    if (lines.get(i).contains(fragment)) {
                        from = i + 1;
                        return lines.get(i);
                    }
                }
            }
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // On timeout, the failure lists every line after the cursor to show what was printed
        // instead.
        synchronized (lines) { fail("no line with '" + fragment + "' in:\n" + String.join("\n", lines.subList(from, lines.size()))); }
        return null;
    }

    /** The lines not yet passed by await. */
    String rest() {
        synchronized (lines) { return String.join("\n", lines.subList(from, lines.size())); }
    }

    @Override
    public void close() {
        if (!stopped) console.run("stop");
        stopped = true;
    }
}
