// Stand-in for the Bukkit server API: the plugin manager, with the fields that the hot reloader reaches by name.
package org.bukkit.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public final class SimplePluginManager implements PluginManager {
    private final JavaPluginLoader loader = new JavaPluginLoader();
    private final List<Plugin> plugins = new ArrayList<>();
    private final Map<String, Plugin> lookupNames = new HashMap<>();
    private final SimpleCommandMap commandMap = new SimpleCommandMap();

    @Override
    public Plugin getPlugin(String name) {
        return lookupNames.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Like Bukkit, this registers the plugin without calling its onLoad. */
    @Override
    public Plugin loadPlugin(File file) throws Exception {
        Plugin plugin = loader.loadPlugin(file);
        plugins.add(plugin);
        lookupNames.put(plugin.getName(), plugin);
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        String name = plugin.getDescription().getName();
        plugin.getDescription().getCommands().forEach(label -> commandMap.register(name, new PluginCommand(label, plugin)));
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /** Like Bukkit, this leaves the plugin's commands in the command map. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
        }
    }
}
