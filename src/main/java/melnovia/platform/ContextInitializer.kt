/*
 * Code that a plugin jar runs when its context opens, before the plugin's own life cycle starts.
 * runAll finds the initializers among the class entries of the context's jar, in the plugin's
 * package, and calls each under the context.
 */
package melnovia.platform

import java.lang.reflect.Modifier
import java.util.jar.JarFile
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.ScopedContext

/** A hook run once for each context that [BukkitRuntime.open] opens. */
interface ContextInitializer {

    fun initialize(ctx: PluginContext)

    companion object {

        /**
         * Runs every concrete initializer in package [pkg] or below it (every package when null)
         * of the context's jar, loading it through [loader]. A class that cannot be loaded is
         * passed over; a throwing initializer stops the run and the throw reaches the caller.
         */
        fun runAll(ctx: PluginContext, pkg: String?, loader: ClassLoader) {
            val jar = ctx.jarFile ?: return
            val prefix = pkg?.replace('.', '/')?.plus('/')
            val names = JarFile(jar).use { file ->
                file.entries().asSequence().map { it.name }
                    .filter { it.endsWith(".class") && (prefix == null || it.startsWith(prefix)) }
                    .map { it.removeSuffix(".class").replace('/', '.') }
                    .toList()
            }
            for (name in names) {
                val type = runCatching { Class.forName(name, false, loader) }.getOrNull() ?: continue
                if (!ContextInitializer::class.java.isAssignableFrom(type) || Modifier.isAbstract(type.modifiers)) continue
                // A Kotlin object keeps its instance in the static INSTANCE field; other classes are built.
                val instance = runCatching { type.getField("INSTANCE").get(null) }.getOrNull()
                    ?: type.getDeclaredConstructor().newInstance()
                ScopedContext.callWith(ctx) { (instance as ContextInitializer).initialize(ctx) }
            }
        }
    }
}
