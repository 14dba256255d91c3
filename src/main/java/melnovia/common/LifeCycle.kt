/*
 * The stages of a plugin's life, in the order in which the start class drives them: construction,
 * load, enable and disable.
 */
package melnovia.common

/** Life cycle stages passed to [melnovia.common.runtime.platform.PlatformSession.lifeCycle]. */
enum class LifeCycle {
    CONST,
    LOAD,
    ENABLE,
    DISABLE
}
