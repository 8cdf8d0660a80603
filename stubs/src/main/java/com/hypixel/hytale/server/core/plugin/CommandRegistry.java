// Stand-in for the Hytale server: registers a plugin's commands with the server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;

import java.util.Locale;

public class CommandRegistry {
    public void registerCommand(AbstractPlayerCommand command) {
        HytaleServer.get().commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }
}
