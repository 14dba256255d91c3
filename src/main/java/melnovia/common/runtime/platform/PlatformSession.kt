/*
 * The open connection between one plugin context and its platform: it drives the context's life
 * cycle, answers platform hooks by name and releases what it bound when closed.
 */
package melnovia.common.runtime.platform

import melnovia.common.LifeCycle

/** A session returned by [PlatformProvider.open]; the caller closes it. */
interface PlatformSession : AutoCloseable {

    fun lifeCycle(stage: LifeCycle)

    /** Answers the hook named [hookName], or null when the platform has no such hook. */
    fun invokeHook(hookName: String, vararg args: Any?): Any?

    override fun close()
}
