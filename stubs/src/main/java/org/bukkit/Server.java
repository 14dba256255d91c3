// Stand-in for the Bukkit server API: the server interface.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
    PluginManager getPluginManager();
    boolean isPrimaryThread();
    Collection<? extends Player> getOnlinePlayers();
}
