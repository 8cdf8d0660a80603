// Stand-in for the Hytale server: parses one typed word of a command.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public interface ArgumentType<T> {
    T parse(String word);
}
