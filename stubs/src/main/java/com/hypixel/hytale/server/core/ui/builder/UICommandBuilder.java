// Stand-in for the Hytale server: the commands that build a custom page on the client, in order:
// append a document (at the page root or into an element), set a property, clear an element.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    public record Command(String op, String selector, String value) {}

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command("append", null, document)); }

    public void append(String selector, String document) { commands.add(new Command("append", selector, document)); }

    /** selector.Property = value, e.g. "#RaceGrid[0] #Name.Text". */
    public void set(String selectorAndProperty, String value) { commands.add(new Command("set", selectorAndProperty, value)); }

    public void set(String selectorAndProperty, Message value) { set(selectorAndProperty, value.toString()); }

    public void clear(String selector) { commands.add(new Command("clear", selector, null)); }

    public List<Command> getCommands() { return commands; }
}
