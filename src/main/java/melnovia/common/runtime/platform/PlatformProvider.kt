/*
 * A platform (such as Bukkit) as the MelnoVia runtime sees it: it names itself, answers whether a
 * native plugin is present, reads plugin descriptors from jars and opens plugin contexts.
 */
package melnovia.common.runtime.platform

import java.io.File
import melnovia.common.runtime.PluginContext

/** One platform's entry into the runtime. */
interface PlatformProvider {

    fun platformId(): String

    fun isNativePluginPresent(pluginName: String): Boolean

    /** Returns null when the jar holds no descriptor of this platform. */
    fun readPluginDescriptor(jarFile: File): PlatformPluginDescriptor?

    fun open(context: PluginContext): PlatformSession

    companion object {
        /** The context attribute under which the provider that opened the context is registered. */
        const val CONTEXT_KEY = "melnovia.platform.provider"
    }
}
