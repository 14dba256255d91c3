/*
 * The context of one plugin inside the MelnoVia runtime: its id, version, folders, jar, class
 * loader and native plugin object, an optional parent for child contexts, and attributes by key
 * (such as the platform provider). The fluent setters let a platform fill it in step by step.
 */
package melnovia.common.runtime

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * One plugin's context. Contexts are compared by identity, so each one keys its own services and
 * plugin instance.
 */
class PluginContext(
    val nativePlugin: Any?,
    val pluginId: String,
    val pluginClassLoader: ClassLoader
) {
    var pluginVersion: String? = null
        private set
    var dataFolder: File? = null
        private set
    var jarFile: File? = null
        private set
    var pluginPackage: String? = null
        private set
    var parent: PluginContext? = null
        private set

    /** A context with a parent is a child context. */
    val isChild: Boolean
        get() = parent != null

    private val attributes = ConcurrentHashMap<String, Any>()

    constructor(
        pluginId: String,
        pluginVersion: String?,
        dataFolder: File?,
        jarFile: File?,
        pluginClassLoader: ClassLoader,
        nativePlugin: Any?,
        parentContext: PluginContext?
    ) : this(nativePlugin, pluginId, pluginClassLoader) {
        this.pluginVersion = pluginVersion
        this.dataFolder = dataFolder
        this.jarFile = jarFile
        this.parent = parentContext
    }

    fun pluginVersion(version: String?) = apply { pluginVersion = version }

    fun dataFolder(folder: File?) = apply { dataFolder = folder }

    fun jarFile(file: File?) = apply { jarFile = file }

    fun pluginPackage(pkg: String?) = apply { pluginPackage = pkg }

    fun parent(context: PluginContext?) = apply { parent = context }

    /** Returns the value already stored under [key], or null when [value] was stored. */
    fun putIfAbsent(key: String, value: Any): Any? = attributes.putIfAbsent(key, value)

    operator fun get(key: String): Any? = attributes[key]
}
