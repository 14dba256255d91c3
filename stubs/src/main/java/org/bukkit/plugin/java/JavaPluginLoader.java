// Stand-in for the Bukkit server API: creates plugins from their jars and shares their classes.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    /** Every class that a plugin loader defined, by name, so one plugin sees another's classes. */
    final Map<String, Class<?>> classes = new ConcurrentHashMap<>();

    public Plugin loadPlugin(File file) throws Exception {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new IllegalArgumentException(file + " has no plugin.yml");
            }
            description = new PluginDescriptionFile(jar.getInputStream(entry));
        }
        File dataFolder = new File(file.getParentFile(), description.getName());
        PluginClassLoader classLoader = new PluginClassLoader(this, getClass().getClassLoader(), description, dataFolder, file);
        loaders.add(classLoader);
        return (Plugin) Class.forName(description.getMain(), true, classLoader).getDeclaredConstructor().newInstance();
    }
}
