// Stand-in for the Hytale server: a command typed by a player, with subcommands and required
// arguments; it runs on the player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPlayerCommand {
    private final String name;
    private final List<AbstractPlayerCommand> subCommands = new ArrayList<>();
    private final List<RequiredArg<?>> args = new ArrayList<>();
    private AbstractPlayerCommand parent;
    private boolean permissionRequired = true;

    protected AbstractPlayerCommand(String name, String description) { this.name = name; }

    public String getName() { return name; }

    protected void requireNoPermission() { permissionRequired = false; }

    protected void addSubCommand(AbstractPlayerCommand sub) {
        sub.parent = this;
        subCommands.add(sub);
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, description, type);
        args.add(arg);
        return arg;
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** The words typed after this command's name: a subcommand's name first, else the arguments. */
    public void run(PlayerRef sender, List<String> words) {
        if (!words.isEmpty()) {
            for (AbstractPlayerCommand sub : subCommands) {
                if (sub.name.equalsIgnoreCase(words.get(0))) {
                    sub.run(sender, words.subList(1, words.size()));
                    return;
                }
            }
        }
        if (permissionRequired && !PermissionsModule.get().hasPermission(sender.getUuid(), "*")) {
            sender.sendMessage(Message.raw("You do not have permission to use " + path() + "."));
            return;
        }
        if (words.size() != args.size()) {
            sender.sendMessage(Message.raw("Usage: " + usage()));
            return;
        }
        CommandContext ctx = new CommandContext();
        for (int i = 0; i < args.size(); i++) args.get(i).parseInto(ctx, words.get(i));
        World world = Universe.get().getWorldOf(sender.getUuid());
        if (world == null) return;
        world.execute(() -> {
            Ref<EntityStore> ref = world.getEntityRef(sender.getUuid());
            if (ref != null) execute(ctx, world.getEntityStore().getStore(), ref, sender, world);
        });
    }

    private String path() { return parent == null ? "/" + name : parent.path() + " " + name; }

    private String usage() {
        StringBuilder sb = new StringBuilder(path());
        for (RequiredArg<?> a : args) sb.append(" <").append(a.getName()).append(">");
        if (!subCommands.isEmpty()) {
            sb.append("  |  subcommands:");
            for (AbstractPlayerCommand sub : subCommands) sb.append(" ").append(sub.name);
        }
        return sb.toString();
    }
}
