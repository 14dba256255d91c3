/*
 * What a platform reads from a plugin jar's descriptor (plugin.yml on Bukkit) before the plugin is
 * loaded.
 */
package melnovia.common.runtime.platform

/** A plugin descriptor in platform-neutral form. */
data class PlatformPluginDescriptor(
    val name: String,
    val version: String,
    val main: String,
    val depend: List<String>,
    val softDepend: List<String>,
    val description: String?
)
