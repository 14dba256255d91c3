// Stand-in for the Bukkit server API: the class loader of one plugin jar.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    final JavaPluginLoader loader;
    final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    final PluginDescriptionFile description;
    final File dataFolder;
    final File file;

    PluginClassLoader(JavaPluginLoader loader, ClassLoader parent, PluginDescriptionFile description, File dataFolder, File file)
            throws MalformedURLException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.loader = loader;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    /**
     * The jar's own classes come first, so a jar whose classes also sit on the classpath still gets
     * its own copies; then the parent, then the classes of the other plugins.
     */
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> result = findLoadedClass(name);
            if (result == null && findResource(name.replace('.', '/') + ".class") != null) {
                result = findClass(name);
            }
            if (result == null) {
                try {
                    result = getParent().loadClass(name);
                } catch (ClassNotFoundException e) {
                    result = loader.classes.get(name);
                    if (result == null) {
                        throw e;
                    }
                }
            }
            if (resolve) {
                resolveClass(result);
            }
            return result;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> result = super.findClass(name);
        classes.put(name, result);
        loader.classes.put(name, result);
        return result;
    }
}
