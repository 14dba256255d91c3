/*
 * Hot reload on the stand-in server: a reload that goes through, the refusals that leave the server
 * as it was, and the mapping of Paper's remapped jars back to the plugins folder.
 */
package melnovia.platform.dev

import java.io.File
import kotlin.concurrent.thread
import melnovia.common.dev.DevReloadOutcome
import melnovia.common.dev.DevReloadOutcome.Status
import melnovia.library.reflex.Reflex.Companion.getProperty
import melnovia.platform.StandInServerTest
import melnovia.platform.pluginYml
import melnovia.platform.writeJar
import org.bukkit.StandInServer.loadAndEnable
import org.bukkit.command.PluginIdentifiableCommand
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class BukkitPluginHotReloaderTest : StandInServerTest() {

    @Test
    fun `reload swaps in the new jar and drops the old loader, classes and commands`() {
        // The command section gives the plugin a command named fix, whose registration the reload
        // has to replace.
        val commandYml = "commands:\n  fix: {}\n"
        val jar = writeJar(File(dir, "Fixture.jar"), pluginYml("Fixture", extra = commandYml))
        val old = loadAndEnable(pm, jar)
        // Soft soft-depends on Fixture, so it does not block the reload and is named in the
        // outcome message.
        loadAndEnable(pm, writeJar(File(dir, "Soft.jar"), pluginYml("Soft", extra = "softdepend: [Fixture]\n")))
        val oldLoader = old.javaClass.classLoader
        // The object behind the old class loader's loader field, whose loaders list and classes
        // map are checked after the reload.
        val shared = oldLoader.getProperty<Any>("loader")!!
        // The command map's known commands are read by reflection to check what stays registered
        // after the reload.
        val commands = pm.getProperty<Any>("commandMap")!!.getProperty<Map<String, Any>>("knownCommands")!!
        // Version 2 is written beside the jar and moved over it, so the old loader keeps reading
        // its own file.
        writeJar(jar, pluginYml("Fixture", "2", extra = commandYml))

        val outcome = BukkitPluginHotReloader.reload("Fixture")
        assertEquals(Status.RELOADED, outcome.status, outcome.message)
        // Soft dependents do not block a reload; they are appended to the message.
        assertTrue("soft dependents: Soft" in outcome.message, outcome.message)
        val new = pm.getPlugin("Fixture")!!
        assertEquals("2", new.description.version)
        assertTrue(new.isEnabled)
        assertNotSame(oldLoader, new.javaClass.classLoader)
        assertFalse(old.isEnabled)
        // The old loader must be gone from the shared loader list, and no cached class may still
        // come from it.
        assertTrue(shared.getProperty<List<Any>>("loaders")!!.none { it === oldLoader })
        assertTrue(shared.getProperty<Map<String, Class<*>>>("classes")!!.values.none { it.classLoader === oldLoader })
        // Only the plain and the plugin-prefixed command remain, both bound to the new plugin.
        assertEquals(setOf("fix", "Fixture:fix"), commands.keys)
        assertTrue(commands.values.all { (it as PluginIdentifiableCommand).plugin === new })
    }

    @Test
    fun `reload refuses off the primary thread, unknown names, hard dependents and Paper-only jars, and fails on a broken jar`() {
        val fixture = loadAndEnable(pm, writeJar(File(dir, "Fixture.jar"), pluginYml("Fixture")))
        loadAndEnable(pm, writeJar(File(dir, "Dependent.jar"), pluginYml("Dependent", depend = "[Fixture]")))

        var offThread: DevReloadOutcome? = null
        thread { offThread = BukkitPluginHotReloader.reload("Fixture") }.join()
        assertEquals(Status.REFUSED, offThread?.status)
        val unknown = BukkitPluginHotReloader.reload("Missing")
        assertEquals(Status.REFUSED, unknown.status)
        // The refusal of an unknown name lists the loaded plugins.
        assertTrue("Fixture, Dependent" in unknown.message, unknown.message)
        // The name in other case finds the plugin, whose hard dependent then refuses the reload.
        val dependent = BukkitPluginHotReloader.reload("fixture")
        assertEquals(Status.REFUSED to "Fixture", dependent.status to dependent.pluginName)
        assertTrue("Dependent" in dependent.message && "force" in dependent.message, dependent.message)
        // A refusal changes nothing, so Fixture stays enabled.
        assertTrue(fixture.isEnabled)
        assertEquals(Status.RELOADED, BukkitPluginHotReloader.reload("fixture", force = true).status)

        // A jar with only paper-plugin.yml is refused before anything is unloaded, so the running
        // plugin stays enabled.
        writeJar(File(dir, "Fixture.jar"), pluginYml("Fixture"), "paper-plugin.yml")
        val paper = BukkitPluginHotReloader.reload("Fixture", force = true)
        assertEquals(Status.REFUSED, paper.status)
        assertTrue("paper-plugin.yml" in paper.message, paper.message)
        assertTrue(pm.getPlugin("Fixture")!!.isEnabled)

        // Pointing main at a class that does not exist lets every check pass, so the plugin is
        // unloaded and the reload fails instead of being refused.
        writeJar(File(dir, "Fixture.jar"), pluginYml("Fixture").replace("FixtureMain", "Missing"))
        val broken = BukkitPluginHotReloader.reload("Fixture", force = true)
        assertEquals(Status.FAILED, broken.status)
        assertTrue("fixture.boot.Missing" in broken.message, broken.message)
    }

    @Test
    fun `a remapped jar maps back to the plugins folder by file name, else by plugin name`() {
        val plugins = File(dir, "plugins")
        val remapped = File(plugins, ".paper-remapped")
        // A jar in plugins with the same file name but another plugin name: the file name match
        // wins.
        val sameName = writeJar(File(plugins, "Mapped.jar"), pluginYml("Renamed"))
        val mapped = pm.loadPlugin(writeJar(File(remapped, "Mapped.jar"), pluginYml("Mapped")))
        assertEquals(sameName, BukkitPluginHotReloader.resolveOriginalJar(mapped))

        // Here the file names differ, so the lookup falls back to the plugin name Named.
        val byName = writeJar(File(plugins, "named-1.0.jar"), pluginYml("Named"))
        val named = pm.loadPlugin(writeJar(File(remapped, "named-remapped.jar"), pluginYml("Named")))
        assertEquals(byName, BukkitPluginHotReloader.resolveOriginalJar(named))
    }
}
