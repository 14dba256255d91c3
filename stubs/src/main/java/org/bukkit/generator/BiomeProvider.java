// Stand-in for the Bukkit server API: a biome provider that a plugin can offer.
package org.bukkit.generator;

public abstract class BiomeProvider {
}
