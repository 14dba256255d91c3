/*
 * Tracks which plugin context the current thread is working for. Plugin callbacks, initializers
 * and hooks run inside callWith, so code that has no context at hand can ask current().
 */
package melnovia.common.runtime

/** The current [PluginContext] of each thread. */
object ScopedContext {

    private val current = ThreadLocal<PluginContext?>()

    /** The context of the innermost [callWith] on this thread, or null outside any. */
    fun current(): PluginContext? = current.get()

    /**
     * Runs [block] with [ctx] as the current context and returns its value. The previous context
     * comes back afterwards, also when the block throws, so nested calls unwind correctly.
     */
    fun <T> callWith(ctx: PluginContext, block: () -> T): T {
        val previous = current.get()
        current.set(ctx)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }
}
