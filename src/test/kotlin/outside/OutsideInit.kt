/*
 * Fixture initializer outside the derived "fixture" package.
 */
package outside

import melnovia.common.runtime.PluginContext
import melnovia.platform.ContextInitializer
import melnovia.platform.Probe

class OutsideInit : ContextInitializer {
    override fun initialize(ctx: PluginContext) { Probe.calls += "outside" to ctx }
}
