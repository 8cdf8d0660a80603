// Stand-in for the Hytale server and client: the page a player has open. Opening a custom page
// runs its build, lays its documents out as the client would (a missing document or element
// fails the page) and prints it on the console; a click sends the bound event data through the
// page's codec to handleDataEvent.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.Page;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.ui.builder.UiDocument;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class PageManager {
    private final PlayerRef playerRef;
    private InteractiveCustomUIPage<?> page;
    private List<UIEventBuilder.Binding> bindings = List.of();

    public PageManager(PlayerRef playerRef) { this.playerRef = playerRef; }

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> newPage) {
        UICommandBuilder cmd = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        newPage.build(ref, cmd, events, store);
        StringBuilder shown = new StringBuilder();
        try {
            UiDocument.Element root = new UiDocument.Element("Page", null);
            for (UICommandBuilder.Command c : cmd.getCommands()) {
                switch (c.op()) {
                    case "append" -> {
                        UiDocument.Element into = c.selector() == null ? root : UiDocument.find(root, c.selector());
                        into.children.addAll(UiDocument.parse(document(c.value())));
                        line(shown, "append " + c.value() + (c.selector() == null ? "" : " into " + c.selector()));
                    }
                    case "set" -> {
                        int dot = c.selector().lastIndexOf('.');
                        UiDocument.find(root, c.selector().substring(0, dot))
                            .properties.put(c.selector().substring(dot + 1), c.value());
                        line(shown, "set " + c.selector() + " = " + c.value());
                    }
                    default -> {
                        UiDocument.find(root, c.selector()).children.clear();
                        line(shown, "clear " + c.selector());
                    }
                }
            }
            for (UIEventBuilder.Binding b : events.getBindings()) {
                UiDocument.find(root, b.selector());
                line(shown, "bind " + b.selector() + " -> " + b.data());
            }
        } catch (RuntimeException | IOException e) {
            dropPage();
            print("page " + newPage.getClass().getSimpleName() + " failed: " + e.getMessage());
            return;
        }
        page = newPage;
        bindings = events.getBindings();
        print("page " + newPage.getClass().getSimpleName() + " opened (" + newPage.lifetime + ")" + shown);
    }

    public void setPage(Ref<EntityStore> ref, Store<EntityStore> store, Page builtIn) {
        dropPage();
        print("page " + builtIn);
    }

    /** The player clicks the element bound under this selector. */
    public void click(Ref<EntityStore> ref, Store<EntityStore> store, String selector) {
        String wanted = selector.trim().replaceAll("\\s+", " ");
        for (UIEventBuilder.Binding b : bindings) {
            if (b.selector().trim().replaceAll("\\s+", " ").equals(wanted)) {
                send(page, ref, store, b.data().getValues());
                return;
            }
        }
        print(page == null ? "no page is open" : "nothing is bound at " + wanted);
    }

    private static <T> void send(InteractiveCustomUIPage<T> p, Ref<EntityStore> ref, Store<EntityStore> store,
                                 java.util.Map<String, String> values) {
        p.handleDataEvent(ref, store, p.codec.decode(values));
    }

    /** The player presses Escape. */
    public void close() {
        if (page == null) print("no page is open");
        else if (page.lifetime == CustomPageLifetime.CantClose) print("this page can't be closed");
        else {
            dropPage();
            print("page closed");
        }
    }

    private void dropPage() {
        page = null;
        bindings = List.of();
    }

    private static String document(String path) throws IOException {
        Path file = HytaleServer.get().assetPack.resolve("Common/UI/Custom").resolve(path);
        if (!Files.exists(file)) throw new IOException("no UI document " + path);
        return Files.readString(file);
    }

    private void line(StringBuilder sb, String text) {
        sb.append(System.lineSeparator()).append("[").append(playerRef.getUsername()).append("]   ").append(text);
    }

    private void print(String text) { HytaleServer.get().println("[" + playerRef.getUsername() + "] " + text); }
}
