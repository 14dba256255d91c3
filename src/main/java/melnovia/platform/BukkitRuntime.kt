/*
 * Connects a Bukkit plugin to the MelnoVia runtime: it reads plugin.yml descriptors, finds the
 * plugin's jar, builds a plugin context and binds the Bukkit IO, executor, listener, command and
 * adapter services to it. open and createAndAttach bind the services first, then register this
 * runtime as the context's provider and run the context initializers. createSession only binds the
 * services. Each path returns a BukkitSession holding the same service instances that were bound
 * to the context. That session also drives life cycle stages and world-generation hooks for the
 * bound MelnoVia plugin.
 */
package melnovia.platform

import java.io.File
import java.net.JarURLConnection
import java.util.jar.JarFile
import org.bukkit.Bukkit
import org.bukkit.generator.BiomeProvider
import org.bukkit.generator.ChunkGenerator
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import melnovia.common.LifeCycle
import melnovia.common.platform.BasicPlatformSession
import melnovia.common.platform.PlatformFactory
import melnovia.common.platform.PlatformServices
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.ScopedContext
import melnovia.common.runtime.platform.PlatformPluginDescriptor
import melnovia.common.runtime.platform.PlatformProvider
import melnovia.common.runtime.platform.PlatformSession

/**
 * Bukkit implementation of [PlatformProvider].
 *
 *  - [platformId] returns `"bukkit"`
 *  - [isNativePluginPresent] asks the Bukkit plugin manager
 *  - [readPluginDescriptor] parses `plugin.yml` inside the jar with [PluginDescriptionFile]
 *  - [open] validates the native plugin, binds the Bukkit services to the context and runs the context initializers
 */
class BukkitRuntime : PlatformProvider {

    override fun platformId(): String = "bukkit"

    /**
     * Any exception thrown while querying the plugin manager is swallowed by runCatching and
     * reported as false.
     */
    override fun isNativePluginPresent(pluginName: String): Boolean = runCatching {
        Bukkit.getPluginManager()?.getPlugin(pluginName) != null
    }.getOrDefault(false)

    override fun readPluginDescriptor(jarFile: File): PlatformPluginDescriptor? {
        // use closes the jar on every path, including the early null return when the jar has no
        // plugin.yml entry.
        JarFile(jarFile).use { jar ->
            val entry = jar.getJarEntry("plugin.yml") ?: return null
            jar.getInputStream(entry).use { input ->
                val desc = PluginDescriptionFile(input)
                return PlatformPluginDescriptor(
                    desc.name,
                    desc.version,
                    desc.main,
                    desc.depend,
                    desc.softDepend,
                    desc.description
                )
            }
        }
    }

    override fun open(context: PluginContext): PlatformSession {
        // The native object must be a Bukkit Plugin; anything else, including null, fails with the
        // class name in the message.
        val plugin = context.nativePlugin as? Plugin
            ?: throw IllegalArgumentException("Expected org.bukkit.plugin.Plugin, got ${context.nativePlugin?.javaClass?.name}")

        // A jar file already set on the context wins; resolution runs only when none was given.
        if (context.jarFile == null) {
            resolvePluginSource(plugin)?.let { context.jarFile(it) }
        }
        // Fails with IllegalArgumentException when no jar was given or resolved, or when the file
        // does not exist on disk.
        require(context.jarFile?.exists() == true) {
            "Cannot resolve valid plugin jarFile/codeSource for plugin '${context.pluginId}' " +
                "(${plugin.javaClass.name}); pass an explicit jarFile or ensure the plugin main class " +
                "has a file-backed CodeSource."
        }

        // Services are bound before the initializers run, so initializer code can already use IO,
        // executor, listener and command for this context.
        val session = bindServices(context, plugin)
        // Register this runtime as the context's platform provider
        context.putIfAbsent(PlatformProvider.CONTEXT_KEY, this)

        try {
            // Normalises the configured package, so " com.example. " becomes "com.example"; a
            // blank value becomes empty and takes the derivation branch below.
            val pluginPackage = context.pluginPackage?.trim()?.removeSuffix(".")
            if (!pluginPackage.isNullOrEmpty()) {
                ContextInitializer.runAll(context, pluginPackage, context.pluginClassLoader)
            } else {
                // Without an explicit package, derive it from the main class (dropping a trailing ".boot")
                val pkg = if (context.isChild) {
                    null
                } else {
                    // A blank or unreadable main entry in the description falls back to the
                    // runtime class name of the plugin object.
                    val mainClass = runCatching { plugin.description.main }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: plugin.javaClass.name
                    val idx = mainClass.lastIndexOf('.')
                    // For "com.example.boot.Main", idx points at the last dot, giving
                    // "com.example.boot" and then "com.example". A class name without a dot (idx
                    // -1), or one starting with a dot (idx 0), yields null.
                    if (idx > 0) mainClass.substring(0, idx).removeSuffix(".boot") else null
                }
                ContextInitializer.runAll(context, pkg, context.pluginClassLoader)
            }
        } catch (t: Throwable) {
            // Initialization failed: close the session so the bound services are released
            try { session.close() } catch (suppressed: Throwable) { t.addSuppressed(suppressed) }
            throw t
        }
        return session
    }

    /**
     * Bukkit specific [PlatformSession]. Besides the common life cycle handling it offers:
     *
     * 1. [bindTabooPlugin] - binds the MelnoVia plugin instance to the context
     * 2. [invokeHook] / [getDefaultWorldGenerator] / [getDefaultBiomeProvider] - world generation hooks
     * 3. [IllegalAccess.inject] - only run for root plugins, not for child contexts
     */
    class BukkitSession(
        private val ctx: PluginContext,
        val nativePlugin: Plugin,
        val io: BukkitIO,
        val executor: BukkitExecutor,
        val listener: BukkitListener,
        val command: BukkitCommand,
        val adapter: BukkitAdapter
    ) : BasicPlatformSession(
        ctx,
        { _ -> nativePlugin.isEnabled }
    ) {
        // Stores the instance keyed by this session's context; the world generator and biome
        // provider lookups below read it back through getInstance(ctx).
        fun bindTabooPlugin(plugin: melnovia.common.platform.Plugin) {
            melnovia.common.platform.Plugin.setInstance(plugin, ctx)
        }

        // IllegalAccess.inject runs at both CONST and ENABLE, only for root contexts. Any failure
        // is swallowed by runCatching, and the base handling in super always runs afterwards for
        // every stage.
        override fun lifeCycle(stage: LifeCycle) {
            when (stage) {
                LifeCycle.CONST -> {
                    if (!ctx.isChild) {
                        runCatching { IllegalAccess.inject(ctx) }
                    }
                }
                LifeCycle.ENABLE -> {
                    if (!ctx.isChild) {
                        runCatching { IllegalAccess.inject(ctx) }
                    }
                }
                else -> {}
            }
            super.lifeCycle(stage)
        }

        /** Delegates to the MelnoVia plugin if it provides a world generator. */
        fun getDefaultWorldGenerator(worldName: String, id: String?): ChunkGenerator? {
            // If the bound instance does not implement BukkitWorldGenerator, including when it is
            // null, the method returns null.
            val plugin = melnovia.common.platform.Plugin.getInstance(ctx)
            if (plugin is BukkitWorldGenerator) {
                // The plugin's generator runs inside ScopedContext.callWith, so the call executes
                // under this session's context.
                return ScopedContext.callWith(ctx) {
                    plugin.getDefaultWorldGenerator(worldName, id)
                }
            }
            return null
        }

        /** Delegates to the MelnoVia plugin if it provides a biome provider. */
        fun getDefaultBiomeProvider(worldName: String, id: String?): BiomeProvider? {
            // Same lookup as the world generator, but checked against BukkitBiomeProvider.
            val plugin = melnovia.common.platform.Plugin.getInstance(ctx)
            if (plugin is BukkitBiomeProvider) {
                return ScopedContext.callWith(ctx) {
                    plugin.getDefaultBiomeProvider(worldName, id)
                }
            }
            return null
        }

        /**
         * Hook dispatch:
         * - `"worldGenerator"` -> [getDefaultWorldGenerator]
         * - `"biomeProvider"` -> [getDefaultBiomeProvider]
         */
        override fun invokeHook(hookName: String, vararg args: Any?): Any? = when (hookName) {
            "worldGenerator" -> getDefaultWorldGenerator(args[0] as String, args[1] as? String)
            "biomeProvider" -> getDefaultBiomeProvider(args[0] as String, args[1] as? String)
            else -> null
        }
    }

    /**
     * Holds two entry points: createSession binds services without running initializers or
     * registering a provider, while createAndAttach goes through open and does both.
     */
    companion object {

        /**
         * Builds a [PluginContext] for the given native plugin and binds the Bukkit services to it.
         * Fails if no existing jar file can be resolved.
         */
        @JvmStatic
        @JvmOverloads
        fun createSession(
            nativePlugin: Plugin,
            pluginId: String = nativePlugin.description.name,
            pluginVersion: String = nativePlugin.description.version,
            dataFolder: File? = nativePlugin.dataFolder,
            jarFile: File? = null,
            pluginClassLoader: ClassLoader = nativePlugin.javaClass.classLoader,
            parentContext: PluginContext? = null
        ): BukkitSession {
            // An explicit jarFile is used as is; otherwise the same resolution as in open applies.
            val resolvedJarFile = jarFile ?: resolvePluginSource(nativePlugin)
            require(resolvedJarFile?.exists() == true) {
                "Cannot resolve valid plugin jarFile/codeSource for plugin '$pluginId' " +
                    "(${nativePlugin.javaClass.name}); pass an explicit jarFile or ensure the " +
                    "plugin main class has a file-backed CodeSource."
            }
            val ctx = PluginContext(pluginId, pluginVersion, dataFolder, resolvedJarFile, pluginClassLoader, nativePlugin, parentContext)
            // Unlike open, this path neither registers the provider on the context nor calls
            // ContextInitializer.
            return bindServices(ctx, nativePlugin)
        }

        /**
         * Builds the [PluginContext], opens it with a new [BukkitRuntime] and returns the resulting session.
         *
         * @param nativePlugin Bukkit native plugin instance.
         * @param pluginId     plugin id.
         * @param pluginVersion plugin version.
         * @param dataFolder   plugin data folder.
         * @param jarFile      plugin jar; resolved automatically when null.
         * @param pluginClassLoader class loader of the plugin.
         * @param pluginPackage    base package passed on to [ContextInitializer.runAll].
         * @param parentContext parent context; when not null a child context is created.
         * @return the opened [BukkitSession]; the caller is responsible for closing it.
         */
        @JvmStatic
        @JvmOverloads
        fun createAndAttach(
            nativePlugin: Plugin,
            pluginId: String,
            pluginVersion: String,
            dataFolder: File?,
            jarFile: File?,
            pluginClassLoader: ClassLoader,
            pluginPackage: String?,
            parentContext: PluginContext? = null
        ): BukkitSession {
            // A null jarFile is passed through, and open then resolves it from the plugin itself.
            val ctx = PluginContext(nativePlugin, pluginId, pluginClassLoader)
                .pluginVersion(pluginVersion)
                .dataFolder(dataFolder)
                .jarFile(jarFile)
                .pluginPackage(pluginPackage)
                .parent(parentContext)
            // The cast holds because open always returns the session built by bindServices.
            return BukkitRuntime().open(ctx) as BukkitSession
        }

        /**
         * Tries the jar recorded by JavaPlugin first, then the code source of the plugin's class.
         * Returns null when neither gives an existing file.
         */
        private fun resolvePluginSource(nativePlugin: Plugin): File? {
            // JavaPlugin keeps its jar behind the protected getFile()
            if (nativePlugin is JavaPlugin) {
                runCatching {
                    // getFile is not public, so it is made accessible through reflection. Any
                    // reflection error is swallowed, and control falls through to the code-source
                    // lookup.
                    val method = JavaPlugin::class.java.getDeclaredMethod("getFile")
                    method.isAccessible = true
                    val file = method.invoke(nativePlugin) as? File
                    if (file != null && file.exists()) {
                        // This return sits inside the inline runCatching lambda, so it returns
                        // from resolvePluginSource itself.
                        return file
                    }
                }
            }

            // A missing protection domain or code source, or an exception while reading them, ends
            // resolution with null.
            val location = runCatching { nativePlugin.javaClass.protectionDomain?.codeSource?.location }.getOrNull()
                ?: return null
            return runCatching {
                val source = try {
                    // File(URI) accepts only file: URIs; other schemes throw
                    // IllegalArgumentException, which the jar-URL branch below handles.
                    File(location.toURI())
                } catch (_: IllegalArgumentException) {
                    // For a jar: URL, the connection exposes the URL of the enclosing jar. A
                    // non-jar connection fails the cast, and runCatching turns that into null.
                    val connection = location.openConnection() as JarURLConnection
                    File(connection.jarFileURL.toURI())
                }
                // A resolved path that does not exist on disk yields null.
                source.takeIf(File::exists)
            }.getOrNull()
        }

        /**
         * Binds IO/Executor/Listener/Command/Adapter to the context through [PlatformFactory]
         * and assembles the [BukkitSession].
         *
         * @param ctx the plugin context.
         * @param nativePlugin Bukkit native `Plugin` instance.
         * @return the assembled [BukkitSession].
         */
        @JvmStatic
        fun bindServices(ctx: PluginContext, nativePlugin: Plugin): BukkitSession {
            // IO, executor, listener and command are new instances bound to this context.
            // BukkitAdapter is referenced as a single object, so every context shares it.
            val io = BukkitIO(ctx)
            val executor = BukkitExecutor(ctx)
            val listener = BukkitListener(ctx)
            val command = BukkitCommand(ctx)
            val adapter = BukkitAdapter

            PlatformFactory.bindPlatform(
                ctx,
                PlatformServices(io, executor, listener, command, adapter),
                true
            )

            // The session holds the same instances that were just bound, so calls through the
            // session and through the platform factory reach the same services.
            return BukkitSession(ctx, nativePlugin, io, executor, listener, command, adapter)
        }

    }

}
