/*
 * What a MelnoVia plugin implements to give the server a world generator or a biome provider. The
 * Bukkit session asks the bound plugin for them when the server asks the native plugin.
 */
package melnovia.platform

import org.bukkit.generator.BiomeProvider
import org.bukkit.generator.ChunkGenerator

/** A MelnoVia plugin that offers a default world generator. */
interface BukkitWorldGenerator {
    fun getDefaultWorldGenerator(worldName: String, id: String?): ChunkGenerator?
}

/** A MelnoVia plugin that offers a default biome provider. */
interface BukkitBiomeProvider {
    fun getDefaultBiomeProvider(worldName: String, id: String?): BiomeProvider?
}
