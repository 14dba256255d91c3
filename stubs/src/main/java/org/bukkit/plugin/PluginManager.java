// Stand-in for the Bukkit server API: loads, finds, enables and disables plugins.
package org.bukkit.plugin;

import java.io.File;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    Plugin loadPlugin(File file) throws Exception;
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
}
