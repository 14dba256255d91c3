// Stand-in for the Bukkit server API: the server's commands by label.
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public final class SimpleCommandMap {
    private final Map<String, Command> knownCommands = new HashMap<>();

    /** As in Bukkit, the prefixed label always points at the command, the bare label only while it is free. */
    public void register(String fallbackPrefix, Command command) {
        knownCommands.put(fallbackPrefix + ":" + command.getName(), command);
        knownCommands.putIfAbsent(command.getName(), command);
        command.commandMap = this;
    }
}
