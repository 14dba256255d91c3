/*
 * The platform-neutral half of a session: it turns life cycle stages into the callbacks of the
 * MelnoVia plugin bound to the context, run under that context, and on close releases what was
 * bound for it. Platforms extend it and answer the hooks.
 */
package melnovia.common.platform

import melnovia.common.LifeCycle
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.ScopedContext
import melnovia.common.runtime.platform.PlatformSession

/**
 * Base session of one context. [isEnabled] tells whether the native plugin is still enabled, so a
 * plugin that the platform no longer counts as enabled gets no onEnable.
 */
abstract class BasicPlatformSession(
    private val ctx: PluginContext,
    private val isEnabled: (PluginContext) -> Boolean
) : PlatformSession {

    override fun lifeCycle(stage: LifeCycle) {
        val plugin = Plugin.getInstance(ctx) ?: return
        ScopedContext.callWith(ctx) {
            when (stage) {
                LifeCycle.LOAD -> plugin.onLoad()
                LifeCycle.ENABLE -> if (isEnabled(ctx)) plugin.onEnable()
                LifeCycle.DISABLE -> plugin.onDisable()
                LifeCycle.CONST -> {}
            }
        }
    }

    override fun close() {
        PlatformFactory.unbind(ctx)
        Plugin.setInstance(null, ctx)
    }
}
