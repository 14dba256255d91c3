/*
 * The MelnoVia plugin that a plugin author writes. The platform binds one instance to each plugin
 * context and calls its callbacks as the context's life cycle advances.
 */
package melnovia.common.platform

import java.util.concurrent.ConcurrentHashMap
import melnovia.common.runtime.PluginContext

/** Base class of a MelnoVia plugin; every callback does nothing unless overridden. */
abstract class Plugin {

    open fun onLoad() {}

    open fun onEnable() {}

    open fun onDisable() {}

    companion object {

        private val instances = ConcurrentHashMap<PluginContext, Plugin>()

        /** Binds [plugin] to [ctx]; null removes the instance bound there. */
        fun setInstance(plugin: Plugin?, ctx: PluginContext) {
            if (plugin == null) instances.remove(ctx) else instances[ctx] = plugin
        }

        fun getInstance(ctx: PluginContext): Plugin? = instances[ctx]
    }
}
