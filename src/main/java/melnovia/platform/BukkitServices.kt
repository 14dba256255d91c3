/*
 * The Bukkit services that BukkitRuntime binds to each plugin context: IO, executor, listener and
 * command each serve one context, while the adapter is shared by all. They carry no more than
 * their context yet, since nothing in the runtime calls on them.
 */
package melnovia.platform

import melnovia.common.runtime.PluginContext

/** File IO of one plugin context. */
class BukkitIO(val context: PluginContext)

/** Task execution of one plugin context. */
class BukkitExecutor(val context: PluginContext)

/** Event listening of one plugin context. */
class BukkitListener(val context: PluginContext)

/** Command registration of one plugin context. */
class BukkitCommand(val context: PluginContext)

/** Conversion between Bukkit and MelnoVia types, shared by every context. */
object BukkitAdapter
