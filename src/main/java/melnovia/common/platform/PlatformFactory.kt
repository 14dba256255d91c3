/*
 * Keeps the platform services bound to each plugin context, so that initializer and plugin code
 * can reach the services of its context. A platform binds them when it opens a context and the
 * session unbinds them when it closes.
 */
package melnovia.common.platform

import java.util.concurrent.ConcurrentHashMap
import melnovia.common.runtime.PluginContext

/** The service bindings of all contexts. */
object PlatformFactory {

    private val bindings = ConcurrentHashMap<PluginContext, PlatformServices>()

    /** Binds [services] to [ctx]; without [replace], a binding already there stays. */
    fun bindPlatform(ctx: PluginContext, services: PlatformServices, replace: Boolean) {
        if (replace) bindings[ctx] = services else bindings.putIfAbsent(ctx, services)
    }

    /** The services bound to [ctx], or null when nothing is bound. */
    fun services(ctx: PluginContext): PlatformServices? = bindings[ctx]

    fun unbind(ctx: PluginContext) {
        bindings.remove(ctx)
    }
}
