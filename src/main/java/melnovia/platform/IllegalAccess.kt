/*
 * Opens the JDK's java.base packages to a plugin's class loader, so that the plugin's reflection
 * reaches JDK internals on Java 17 without --add-opens on the command line. It uses the JDK's
 * trusted lookup, read through sun.misc.Unsafe, to call Module.implAddOpens.
 */
package melnovia.platform

import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import melnovia.common.runtime.PluginContext
import sun.misc.Unsafe

/** Opens java.base to the unnamed module of a context's class loader. */
object IllegalAccess {

    /** Repeating the call does no harm; failures are left to the caller. */
    fun inject(ctx: PluginContext) {
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val field = MethodHandles.Lookup::class.java.getDeclaredField("IMPL_LOOKUP")
        @Suppress("DEPRECATION")
        val lookup = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as MethodHandles.Lookup
        val addOpens = lookup.findVirtual(
            Module::class.java, "implAddOpens",
            MethodType.methodType(Void.TYPE, String::class.java, Module::class.java)
        )
        val base = Any::class.java.module
        val target = ctx.pluginClassLoader.unnamedModule
        base.packages.forEach { addOpens.invokeWithArguments(base, it, target) }
    }
}
