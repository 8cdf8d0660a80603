// Stand-in for the Hytale server: the argument types the plugin uses.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public final class ArgTypes {
    public static final ArgumentType<String> STRING = word -> word;

    private ArgTypes() {}
}
