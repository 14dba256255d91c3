/*
 * Fixture initializer outside the "fixture" package, run only when its package is named explicitly.
 */
package outside

import melnovia.common.runtime.PluginContext
import melnovia.platform.ContextInitializer
import melnovia.platform.Probe

class OutsideInit : ContextInitializer {
    override fun initialize(ctx: PluginContext) { Probe.calls += "outside" to ctx }
}
