/*
 * The five platform services that are bound to one plugin context. Their own API lies with each
 * platform, so they are held here as plain objects.
 */
package melnovia.common.platform

/** IO, executor, listener, command and adapter services of one context. */
class PlatformServices(
    val io: Any,
    val executor: Any,
    val listener: Any,
    val command: Any,
    val adapter: Any
)
