// Stand-in for the Hytale server: the sender and the parsed arguments of one command run.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.HashMap;
import java.util.Map;

public class CommandContext {
    private final Map<RequiredArg<?>, Object> values = new HashMap<>();

    public <T> void put(RequiredArg<T> arg, T value) { values.put(arg, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> arg) { return (T) values.get(arg); }
}
