/*
 * The platform-neutral order of a plugin hot reload. Every check runs before anything is touched,
 * so a refused reload leaves the server as it was: the precondition, the plugin, the target, its
 * source jar (resolved before unloading, since unloading may drop what points at it) and its hard
 * dependents. Then the plugin is unloaded and loaded again from that jar. Platforms supply each step.
 */
package melnovia.common.dev

import java.io.File
import melnovia.common.dev.DevReloadOutcome.Status

/** Hot reload of plugins of type [T]; each check returns null to allow the reload and a message to refuse it. */
abstract class AbstractPluginReloader<T : Any> {

    abstract fun platformId(): String

    protected abstract fun listPluginNames(): List<String>

    protected abstract fun checkPrecondition(): String?

    protected abstract fun checkTargetAllowed(plugin: T, resolvedName: String): String?

    protected abstract fun checkJarAllowed(jarFile: File, resolvedName: String): String?

    protected abstract fun findPlugin(name: String): T?

    protected abstract fun pluginNameOf(plugin: T): String

    protected abstract fun pluginVersionOf(plugin: T): String

    protected abstract fun resolveSourceJar(plugin: T): File?

    protected abstract fun findDependents(target: T, resolvedName: String): Dependents

    protected abstract fun unloadPlugin(plugin: T)

    protected abstract fun loadPlugin(jarFile: File): T?

    /** Returns whether the plugin ended up enabled. */
    protected abstract fun enablePlugin(plugin: T): Boolean

    /** Names of the plugins that need the target ([hard]) or can use it ([soft]). */
    class Dependents(val hard: List<String>, val soft: List<String>)

    fun reload(name: String, force: Boolean = false): DevReloadOutcome {
        fun outcome(pluginName: String, status: Status, message: String) =
            DevReloadOutcome(platformId(), pluginName, status, message)

        checkPrecondition()?.let { return outcome(name, Status.REFUSED, it) }
        val plugin = findPlugin(name) ?: return outcome(
            name, Status.REFUSED, "Plugin '$name' is not loaded; loaded plugins: ${listPluginNames().joinToString()}."
        )
        val resolvedName = pluginNameOf(plugin)
        checkTargetAllowed(plugin, resolvedName)?.let { return outcome(resolvedName, Status.REFUSED, it) }
        val jar = resolveSourceJar(plugin)
            ?: return outcome(resolvedName, Status.REFUSED, "Cannot find the jar of plugin '$resolvedName'.")
        checkJarAllowed(jar, resolvedName)?.let { return outcome(resolvedName, Status.REFUSED, it) }
        val dependents = findDependents(plugin, resolvedName)
        if (dependents.hard.isNotEmpty() && !force) {
            return outcome(
                resolvedName, Status.REFUSED,
                "Plugin '$resolvedName' is required by ${dependents.hard.joinToString()}; force reloads it anyway."
            )
        }

        val oldVersion = pluginVersionOf(plugin)
        return try {
            unloadPlugin(plugin)
            val loaded = loadPlugin(jar)
                ?: return outcome(resolvedName, Status.FAILED, "Cannot load plugin '$resolvedName' from $jar.")
            if (!enablePlugin(loaded)) {
                return outcome(resolvedName, Status.FAILED, "Plugin '$resolvedName' was loaded from $jar but did not enable.")
            }
            val soft = if (dependents.soft.isEmpty()) "" else "; soft dependents: ${dependents.soft.joinToString()}"
            outcome(resolvedName, Status.RELOADED, "Reloaded '$resolvedName' $oldVersion -> ${pluginVersionOf(loaded)}$soft.")
        } catch (t: Throwable) {
            outcome(resolvedName, Status.FAILED, "Reload of '$resolvedName' failed: ${t.message ?: t}")
        }
    }

    companion object {

        /** The existing file at the code source of [obj]'s class, else null. */
        fun resolveCodeSourceFile(obj: Any): File? = runCatching {
            File(obj.javaClass.protectionDomain.codeSource.location.toURI())
        }.getOrNull()?.takeIf(File::exists)
    }
}
