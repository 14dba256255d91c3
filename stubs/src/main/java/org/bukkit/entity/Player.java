// Stand-in for the Bukkit server API: an online player (the stand-in server has none).
package org.bukkit.entity;

public interface Player {
}
