// Stand-in for the Bukkit server API: a world generator that a plugin can offer.
package org.bukkit.generator;

public abstract class ChunkGenerator {
}
