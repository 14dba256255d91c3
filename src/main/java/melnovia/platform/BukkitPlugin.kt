/*
 * The class that Bukkit instantiates for a MelnoVia plugin. A plugin's plugin.yml names a subclass
 * of it in a "<package>.boot" package, so that the runtime derives "<package>" as the package whose
 * context initializers run. Construction opens the plugin's context and binds the MelnoVia plugin;
 * Bukkit's callbacks then drive the session's life cycle, and disabling closes it.
 */
package melnovia.platform

import melnovia.common.LifeCycle
import melnovia.common.platform.Plugin
import org.bukkit.generator.BiomeProvider
import org.bukkit.generator.ChunkGenerator
import org.bukkit.plugin.java.JavaPlugin

/**
 * Start class of a MelnoVia plugin on Bukkit, e.g. `com.example.boot.Main : BukkitPlugin(ExamplePlugin())`.
 *
 * @param plugin the MelnoVia plugin bound to this plugin's context, if any.
 */
open class BukkitPlugin @JvmOverloads constructor(plugin: Plugin? = null) : JavaPlugin() {

    // A null jar and package make open resolve the jar from this plugin and derive the package.
    val session: BukkitRuntime.BukkitSession =
        BukkitRuntime.createAndAttach(this, name, description.version, dataFolder, null, javaClass.classLoader, null)

    init {
        plugin?.let { session.bindTabooPlugin(it) }
        session.lifeCycle(LifeCycle.CONST)
    }

    override fun onLoad() = session.lifeCycle(LifeCycle.LOAD)

    override fun onEnable() = session.lifeCycle(LifeCycle.ENABLE)

    override fun onDisable() {
        session.lifeCycle(LifeCycle.DISABLE)
        session.close()
    }

    override fun getDefaultWorldGenerator(worldName: String, id: String?): ChunkGenerator? =
        session.getDefaultWorldGenerator(worldName, id)

    override fun getDefaultBiomeProvider(worldName: String, id: String?): BiomeProvider? =
        session.getDefaultBiomeProvider(worldName, id)
}
