// Stand-in for the Hytale server: a positional argument that a command must be given.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class RequiredArg<T> {
    private final String name;
    private final ArgumentType<T> type;

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public void parseInto(CommandContext ctx, String word) { ctx.put(this, type.parse(word)); }

    public T get(CommandContext ctx) { return ctx.get(this); }
}
