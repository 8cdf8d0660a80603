// Stand-in for the Hytale server: the base of a plugin; the server calls setup(), then start(),
// and shutdown() when it stops.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();

    protected JavaPlugin(JavaPluginInit init) { this.init = init; }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    public Path getDataDirectory() { return init.getDataDirectory(); }

    public CommandRegistry getCommandRegistry() { return commandRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }
}
