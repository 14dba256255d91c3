// Stand-in for the Bukkit server API: a console server that loads plugin jars, not a Minecraft server.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import melnovia.common.runtime.platform.PlatformPluginDescriptor;
import melnovia.platform.BukkitRuntime;
import melnovia.platform.dev.BukkitPluginHotReloader;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.SimplePluginManager;

/** A server whose primary thread is the thread that created it, with no online players. */
public final class StandInServer implements Server {
    private final Thread primaryThread = Thread.currentThread();
    private final PluginManager pluginManager = new SimplePluginManager();

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    /** Loads and enables every jar in the folder args[0], then answers console lines until "stop". */
    public static void main(String[] args) throws Exception {
        Bukkit.setServer(new StandInServer());
        PluginManager pm = Bukkit.getPluginManager();
        File[] jars = new File(args[0]).listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            PlatformPluginDescriptor read = new BukkitRuntime().readPluginDescriptor(jar);
            System.out.println(jar.getName() + ": name " + read.getName() + ", version " + read.getVersion()
                    + ", main " + read.getMain() + ", depend " + read.getDepend());
            loadAndEnable(pm, jar);
        }
        printPlugins(pm);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
            String[] words = line.trim().split("\\s+");
            // A mistyped command is reported, as a server console does, and the server goes on.
            try {
                switch (words[0]) {
                    case "plugins" -> printPlugins(pm);
                    case "generator" -> {
                        Plugin plugin = pm.getPlugin(words[1]);
                        String id = words.length > 3 ? words[3] : null;
                        System.out.println("generator " + className(plugin.getDefaultWorldGenerator(words[2], id))
                                + ", biome provider " + className(plugin.getDefaultBiomeProvider(words[2], id)));
                    }
                    case "reload" -> System.out.println(
                            BukkitPluginHotReloader.Companion.reload(words[1], words.length > 2 && words[2].equals("force")));
                    default -> System.out.println("unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
        for (Plugin plugin : pm.getPlugins()) {
            pm.disablePlugin(plugin);
        }
    }

    /** Loads the jar, calls the plugin's onLoad and enables it, as a server's start does. */
    public static Plugin loadAndEnable(PluginManager pm, File jar) throws Exception {
        Plugin plugin = pm.loadPlugin(jar);
        plugin.onLoad();
        pm.enablePlugin(plugin);
        return plugin;
    }

    private static void printPlugins(PluginManager pm) {
        for (Plugin plugin : pm.getPlugins()) {
            System.out.println(plugin.getName() + " " + plugin.getDescription().getVersion() + (plugin.isEnabled() ? " enabled" : " disabled"));
        }
    }

    private static String className(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }
}
