// Stand-in for the Bukkit server API: a plugin as the server sees it.
package org.bukkit.plugin;

import java.io.File;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;

public interface Plugin {
    String getName();
    PluginDescriptionFile getDescription();
    File getDataFolder();
    boolean isEnabled();
    void onLoad();
    void onEnable();
    void onDisable();
    ChunkGenerator getDefaultWorldGenerator(String worldName, String id);
    BiomeProvider getDefaultBiomeProvider(String worldName, String id);
}
