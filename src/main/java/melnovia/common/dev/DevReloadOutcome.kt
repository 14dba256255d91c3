/*
 * The answer of a hot reload: which platform and plugin it was for, whether the plugin was
 * reloaded, refused before anything changed, or failed part way, and a message for the operator.
 */
package melnovia.common.dev

/** Outcome of [AbstractPluginReloader.reload]. */
data class DevReloadOutcome(
    val platformId: String,
    val pluginName: String,
    val status: Status,
    val message: String
) {
    enum class Status { RELOADED, REFUSED, FAILED }
}
