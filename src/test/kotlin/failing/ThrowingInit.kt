/*
 * Fixture initializer that fails, for open's error path.
 */
package failing

import melnovia.common.runtime.PluginContext
import melnovia.platform.ContextInitializer
import melnovia.platform.Probe

class ThrowingInit : ContextInitializer {
    override fun initialize(ctx: PluginContext) {
        Probe.calls += "failing" to ctx
        throw IllegalStateException("initializer failed")
    }
}
