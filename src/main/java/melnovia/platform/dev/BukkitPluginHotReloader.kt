/*
 * Supplies the Bukkit and Paper side of the generic plugin reloader. A reload is refused off the
 * main thread and refused for Paper-native plugins. Unloading disables the plugin, strips its
 * leftover commands, removes it from the Paper or legacy manager's internal registries and
 * class-loader caches, closes its class loader and resyncs commands. Loading goes back through the
 * PluginManager. Internals are reached by field and method name through reflection, and a step is
 * skipped when its nullable lookup finds nothing. The companion keeps a per-plugin source-JAR
 * cache so Paper's remapped copies map back to the JAR in the plugins folder.
 */
package melnovia.platform.dev

import java.io.Closeable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.PluginIdentifiableCommand
import org.bukkit.command.SimpleCommandMap
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin

import melnovia.common.dev.AbstractPluginReloader
import melnovia.common.dev.DevReloadOutcome
import melnovia.library.reflex.Reflex.Companion.getProperty
import melnovia.library.reflex.Reflex.Companion.getPropertyOrNull
import melnovia.library.reflex.Reflex.Companion.invokeMethod
import melnovia.library.reflex.Reflex.Companion.invokeMethodOrNull

/**
 * Bukkit 插件热重载编排器，同时适配传统 Bukkit/Spigot 与 Paper 新插件管理器
 */
class BukkitPluginHotReloader : AbstractPluginReloader<Plugin>() {

    override fun platformId() = "bukkit"

    override fun listPluginNames(): List<String> = Bukkit.getPluginManager().plugins.map { it.name }

    /**
     * Like the other check methods, this returns null to allow the reload and a message to refuse
     * it.
     */
    override fun checkPrecondition(): String? =
        if (Bukkit.isPrimaryThread()) null else "Hot reload must run on the primary server thread."

    override fun checkTargetAllowed(plugin: Plugin, resolvedName: String): String? {
        val cl = plugin.javaClass.classLoader
        // The class loader is matched by class name, so no Paper class is needed at compile time.
        if (cl != null && cl.javaClass.name == PAPER_PLUGIN_CL) {
            return "Cannot hot-reload Paper native plugin '$resolvedName' " +
                    "(paper-plugin.yml cannot be loaded at runtime)."
        }
        return null
    }

    override fun checkJarAllowed(jarFile: File, resolvedName: String): String? {
        // Only a JAR with paper-plugin.yml and no plugin.yml is refused; a JAR carrying both
        // passes.
        if (isPaperNativeOnlyJar(jarFile)) {
            return "Cannot hot-reload Paper native plugin '$resolvedName' (JAR only contains paper-plugin.yml)."
        }
        return null
    }

    override fun findPlugin(name: String): Plugin? {
        val pm = Bukkit.getPluginManager()
        // The exact lookup runs first, then a case-insensitive scan, so "essentials" still finds a
        // plugin named "Essentials".
        return pm.getPlugin(name) ?: pm.plugins.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    override fun pluginNameOf(plugin: Plugin) = plugin.name
    override fun pluginVersionOf(plugin: Plugin) = plugin.description.version
    override fun resolveSourceJar(plugin: Plugin): File? = resolveOriginalJar(plugin)

    /**
     * Only enabled plugins other than the target are counted. A plugin naming the target in both
     * depend and softDepend lands only in the hard list, because the when stops at its first
     * match.
     */
    override fun findDependents(target: Plugin, resolvedName: String): Dependents {
        val hard = mutableListOf<String>(); val soft = mutableListOf<String>()
        for (other in Bukkit.getPluginManager().plugins) {
            if (other === target || !other.isEnabled) continue
            val desc = other.description
            when {
                desc.depend.any { it.equals(resolvedName, true) } -> hard += other.name
                desc.softDepend.any { it.equals(resolvedName, true) } -> soft += other.name
            }
        }
        return Dependents(hard, soft)
    }

    override fun unloadPlugin(plugin: Plugin) {
        val pm = Bukkit.getPluginManager()
        val paperPm = resolvePaperPluginManager(pm)
        val pluginCl = plugin.javaClass.classLoader
        // The Paper metadata is read before any teardown, because detachPaper needs it after the
        // plugin has been disabled.
        val paperMeta = if (paperPm != null)
            plugin.invokeMethodOrNull<Any>("getPluginMeta", remap = false)
        else null
        // The plugin is disabled first, while it is still registered, and only then are commands
        // and registry entries removed.
        pm.disablePlugin(plugin)
        unregisterResidualCommands(pm, plugin)
        if (paperPm != null) detachPaper(paperPm, plugin, paperMeta, pluginCl)
        else detachSpigot(pm, plugin, pluginCl)
        // Closing the loader is best effort, and a failure here does not stop the command sync.
        if (pluginCl is Closeable) {
            runCatching { pluginCl.close() }
        }
        syncCommands()
    }

    override fun loadPlugin(jarFile: File): Plugin? {
        val pm = Bukkit.getPluginManager()
        val loaded = pm.loadPlugin(jarFile) ?: return null
        // Paper 插件管理器会自行调用 onLoad
        if (resolvePaperPluginManager(pm) == null) loaded.onLoad()
        return loaded
    }

    override fun enablePlugin(plugin: Plugin): Boolean {
        Bukkit.getPluginManager().enablePlugin(plugin)
        syncCommands()
        // Success is judged by whether the plugin ended up enabled, not by the enable call itself.
        return plugin.isEnabled
    }

    /**
     * Entries are matched by identity, so every lookupNames key that points at this plugin
     * instance is dropped, not just its own name.
     */
    private fun detachFromRegistry(registry: Any, plugin: Plugin) {
        val list = registry.getProperty<MutableList<Plugin>>("plugins", remap = false)
        list?.removeIf { it === plugin }
        val map = registry.getProperty<MutableMap<String, Plugin>>("lookupNames", remap = false)
        map?.entries?.removeIf { it.value === plugin }
    }

    private fun detachPaper(paperPm: Any, plugin: Plugin, pluginMeta: Any?, pluginCl: ClassLoader?) {
        val instanceManager = paperPm.getProperty<Any>("instanceManager", remap = false) ?: return
        detachFromRegistry(instanceManager, plugin)
        // The dependency tree is keyed by the metadata captured before disabling; without it, this
        // step is skipped.
        if (pluginMeta != null) {
            instanceManager.getPropertyOrNull<Any>("dependencyTree", remap = false)
                ?.let { it.invokeMethodOrNull<Any>("remove", pluginMeta, remap = false) }
        }
        if (pluginCl != null) {
            // Both Paper classes are resolved through the Paper manager's own loader. If either is
            // missing, the failure is swallowed, and only a ConfiguredPluginClassLoader is
            // unregistered from the storage.
            runCatching {
                val cpcl = Class.forName(PAPER_CONFIGURED_CL, false, paperPm.javaClass.classLoader)
                if (cpcl.isInstance(pluginCl)) {
                    val storage = Class.forName(PAPER_CL_STORAGE, false, paperPm.javaClass.classLoader)
                    storage.invokeMethodOrNull<Any>("instance", isStatic = true, remap = false)
                        ?.let { it.invokeMethodOrNull<Any>("unregisterClassloader", pluginCl, remap = false) }
                }
            }
        }
    }

    private fun detachSpigot(pm: PluginManager, plugin: Plugin, pluginCl: ClassLoader?) {
        detachFromRegistry(pm, plugin)
        if (pluginCl == null) return
        // The shared loader holds every plugin class loader and a global class cache. This loader
        // and every class it defined are removed from both, so other plugins stop resolving the
        // old classes.
        pluginCl.getPropertyOrNull<Any>("loader", remap = false)?.let { loader ->
            loader.getPropertyOrNull<MutableCollection<Any>>("loaders", remap = false)?.removeIf { it === pluginCl }
            loader.getPropertyOrNull<MutableMap<String, Class<*>>>("classes", remap = false)
                ?.entries?.removeIf { it.value.classLoader === pluginCl }
        }
        (pluginCl.getPropertyOrNull<Any>("classes", findToParent = false, remap = false) as? MutableMap<*, *>)?.clear()
    }

    private fun unregisterResidualCommands(pm: PluginManager, plugin: Plugin) {
        // The command map is taken from the PluginManager field if present, else from the server,
        // and the method gives up quietly if neither is available.
        val commandMap = pm.getPropertyOrNull<SimpleCommandMap>("commandMap", remap = false)
            ?: Bukkit.getServer().invokeMethodOrNull<SimpleCommandMap>("getCommandMap", remap = false)
            ?: return
        val known = commandMap.getProperty<MutableMap<String, Command>>("knownCommands", remap = false) ?: return
        val removed = ArrayList<Command>()
        // Entries are removed through the iterator during the scan, and unregister runs
        // afterwards. A command stored under several keys, such as an alias and a prefixed name,
        // appears in removed once per key. Each unregister call is wrapped in runCatching.
        val iterator = known.entries.iterator()
        while (iterator.hasNext()) {
            val cmd = iterator.next().value
            if (cmd is PluginIdentifiableCommand && cmd.plugin === plugin) { iterator.remove(); removed += cmd }
        }
        removed.forEach { runCatching { it.unregister(commandMap) } }
    }

    private fun syncCommands() {
        val server = Bukkit.getServer()
        // The server sync and the per-player updateCommands are both invoked by name, so each is a
        // no-op where the method does not exist.
        server.invokeMethodOrNull<Any>("syncCommands", remap = false)
        Bukkit.getOnlinePlayers().forEach { it.invokeMethodOrNull<Any>("updateCommands", remap = false) }
    }

    private fun resolvePaperPluginManager(pm: PluginManager): Any? {
        // The manager itself may be the Paper implementation, or a legacy manager holding one in
        // paperPluginManager. Any other case returns null and selects the legacy path.
        if (pm.javaClass.name == PAPER_PM_IMPL) return pm
        val field = pm.getPropertyOrNull<Any>("paperPluginManager", remap = false) ?: return null
        return if (field.javaClass.name == PAPER_PM_IMPL) field else null
    }

    /**
     * A JAR that cannot be opened counts as not Paper-only, so checkJarAllowed lets it through.
     */
    private fun isPaperNativeOnlyJar(jarFile: File): Boolean = runCatching {
        ZipFile(jarFile).use { zip ->
            zip.getEntry("paper-plugin.yml") != null && zip.getEntry("plugin.yml") == null
        }
    }.getOrDefault(false)

    companion object {

        private const val PAPER_PLUGIN_CL = "io.papermc.paper.plugin.entrypoint.classloader.PaperPluginClassLoader"
        private const val PAPER_PM_IMPL = "io.papermc.paper.plugin.manager.PaperPluginManagerImpl"
        private const val PAPER_CONFIGURED_CL = "io.papermc.paper.plugin.provider.classloader.ConfiguredPluginClassLoader"
        private const val PAPER_CL_STORAGE = "io.papermc.paper.plugin.provider.classloader.PaperClassLoaderStorage"

        private val INSTANCE = BukkitPluginHotReloader()

        // This cache is keyed by lowercased plugin name and lives in the companion, so it persists
        // across reloads.
        private val knownSourceJars = ConcurrentHashMap<String, File>()

        /** 插件热重载入口。 */
        fun reload(pluginName: String, force: Boolean = false): DevReloadOutcome =
            INSTANCE.reload(pluginName, force)

        /**
         * 解析插件载入的原始本地 JAR 路径
         */
        internal fun resolveOriginalJar(plugin: Plugin): File? {
            // getFile is called reflectively. If it yields no existing file, the class's code
            // source location is tried next.
            var file = if (plugin is JavaPlugin) plugin.invokeMethod<File>("getFile", remap = false) else null
            if (file == null || !file.exists()) {
                file = AbstractPluginReloader.resolveCodeSourceFile(plugin)
            }
            if (file == null) {
                return null
            }
            // For a path like plugins/.paper-remapped/Foo.jar, the remapped root is
            // plugins/.paper-remapped and its parent, plugins, is searched for the real JAR.
            val remappedRoot = findPaperRemappedAncestor(file)
            if (remappedRoot != null) {
                val key = plugin.name.lowercase()
                // A cached JAR is reused only while it still exists as a file.
                knownSourceJars[key]?.let { cached ->
                    if (cached.isFile) return cached
                }
                val pluginsDir = remappedRoot.parentFile
                if (pluginsDir != null && pluginsDir.isDirectory) {
                    // A JAR with the same file name in the plugins directory is tried first;
                    // otherwise the directory is scanned by declared plugin name.
                    val direct = File(pluginsDir, file.name).takeIf { it.isFile }
                    val resolved = direct ?: findPluginJarByName(pluginsDir, plugin.name)
                    if (resolved != null) {
                        knownSourceJars[key] = resolved
                        return resolved
                    }
                }
            }
            // This line is also reached when a remapped copy could not be traced back, and then
            // that copy itself is cached and returned.
            knownSourceJars[plugin.name.lowercase()] = file
            return file
        }

        private fun findPaperRemappedAncestor(file: File): File? {
            var cur: File? = file.parentFile
            while (cur != null) {
                // The first ancestor with this exact, case-sensitive name is returned, walking
                // upward from the file's parent.
                if (cur.name == ".paper-remapped") return cur
                cur = cur.parentFile
            }
            return null
        }

        private fun findPluginJarByName(pluginsDir: File, pluginName: String): File? {
            // A JAR that cannot be read or has no plugin.yml simply fails to match. The first JAR
            // in listing order whose plugin.yml name equals pluginName, ignoring case, wins. An
            // unlistable directory gives null.
            return pluginsDir.listFiles { f -> f.isFile && f.name.endsWith(".jar", true) }
                ?.firstOrNull { jar ->
                    runCatching {
                        ZipFile(jar).use { zip ->
                            val entry = zip.getEntry("plugin.yml") ?: return@use null
                            zip.getInputStream(entry).use { PluginDescriptionFile(it).name }
                        }
                    }.getOrNull()?.equals(pluginName, ignoreCase = true) == true
                }
        }
    }
}
