// Stand-in for the Bukkit server API: a command registered in a command map.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    SimpleCommandMap commandMap;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Undoes the registration with that map; the map's entries are its owner's to remove. */
    public boolean unregister(SimpleCommandMap commandMap) {
        if (this.commandMap != commandMap) {
            return false;
        }
        this.commandMap = null;
        return true;
    }
}
