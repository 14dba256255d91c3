/*
 * The runtime's jobs as a server joins them: the stand-in server loads a test-written plugin jar
 * whose start class extends BukkitPlugin, and the runtime opens, drives and closes its context.
 */
package melnovia.platform

import java.io.File
import melnovia.common.platform.PlatformFactory
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformPluginDescriptor
import melnovia.common.runtime.platform.PlatformProvider
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BukkitRuntimeTest : StandInServerTest() {

    private fun loadFixture(): BukkitPlugin =
        pm.loadPlugin(writeJar(File(dir, "Fixture.jar"), pluginYml("Fixture"))) as BukkitPlugin

    @Test
    fun `start runs the initializers and the life cycle under the plugin's context`() {
        val plugin = loadFixture()
        plugin.onLoad()
        // The server has not enabled the plugin yet, so the session's enabled check skips
        // onEnable; the single "enable" expected below comes from the server's enablePlugin.
        plugin.onEnable() // not enabled by the server yet, so the MelnoVia plugin is not told
        pm.enablePlugin(plugin)

        // BukkitIO keeps its context, which gives the test the context that the runtime opened.
        val ctx = plugin.session.io.context
        assertEquals(listOf("init" to ctx, "load" to ctx, "enable" to ctx), Probe.calls)
        // The same IO instance recorded during init shows the services were bound before the
        // initializers ran.
        assertSame(plugin.session.io, Probe.servicesAtInit?.io)
        assertTrue(Probe.providerAtInit is BukkitRuntime)
        // java.lang is one of the java.base packages that IllegalAccess.inject opens to the
        // loader's unnamed module.
        assertTrue(Any::class.java.module.isOpen("java.lang", plugin.javaClass.classLoader.unnamedModule))
        assertEquals("fixture.FixtureGenerator", plugin.getDefaultWorldGenerator("world", null)?.javaClass?.name)
        // The biome provider is reached by hook name, with the world name and id as the hook's
        // arguments.
        assertEquals("fixture.FixtureBiomes", plugin.session.invokeHook("biomeProvider", "world", "id")?.javaClass?.name)

        pm.disablePlugin(plugin)
        assertEquals("disable" to ctx, Probe.calls.last())
        // Disabling closes the session, and close unbinds the context's services.
        assertNull(PlatformFactory.services(ctx))
    }

    @Test
    fun `an explicit package is normalised and only its initializers run`() {
        val plugin = loadFixture()
        Probe.calls.clear()
        // The padded, dot-ended package is normalised to "outside", so the expected calls hold
        // only that package's initializer and none from the fixture package.
        val session = BukkitRuntime.createAndAttach(plugin, "Fixture", "1", null, null, plugin.javaClass.classLoader, " outside. ")
        assertEquals(listOf("outside" to session.io.context), Probe.calls)
    }

    @Test
    fun `open refuses what it cannot open and releases the services when an initializer throws`() {
        // Open refuses a context whose native plugin is a plain object.
        assertThrows<IllegalArgumentException> { BukkitRuntime().open(PluginContext(Any(), "Plain", javaClass.classLoader)) }
        val plugin = loadFixture()
        val loader = plugin.javaClass.classLoader
        assertThrows<IllegalArgumentException> {
            BukkitRuntime.createAndAttach(plugin, "Fixture", "1", null, File(dir, "missing.jar"), loader, null)
        }

        Probe.calls.clear()
        // The failing package holds ThrowingInit, whose exception reaches the caller of
        // createAndAttach.
        assertThrows<IllegalStateException> { BukkitRuntime.createAndAttach(plugin, "Fixture", "1", null, null, loader, "failing") }
        val (name, ctx) = Probe.calls.single()
        assertEquals("failing", name)
        // The initializer ran once, and its context has no services left bound after the failure.
        assertNull(PlatformFactory.services(ctx!!))
    }

    @Test
    fun `descriptors are read from plugin yml and native plugins are looked up by name`() {
        val runtime = BukkitRuntime()
        // Dependent hard-depends on Fixture, soft-depends on Other and has a description, so every
        // descriptor field is checked.
        val yml = pluginYml("Dependent", "2.0", "[Fixture]", "softdepend: [Other]\ndescription: Needs the fixture\n")
        val jar = writeJar(File(dir, "Dependent.jar"), yml)
        assertEquals(
            PlatformPluginDescriptor("Dependent", "2.0", "fixture.boot.FixtureMain", listOf("Fixture"), listOf("Other"), "Needs the fixture"),
            runtime.readPluginDescriptor(jar)
        )
        // The same content under paper-plugin.yml alone yields no descriptor.
        assertNull(runtime.readPluginDescriptor(writeJar(File(dir, "Paper.jar"), yml, "paper-plugin.yml")))

        pm.loadPlugin(jar)
        assertTrue(runtime.isNativePluginPresent("Dependent"))
        assertFalse(runtime.isNativePluginPresent("Unknown"))
    }

    @Test
    fun `createSession binds the services without a provider or initializers`() {
        val plugin = loadFixture()
        Probe.calls.clear()
        val session = BukkitRuntime.createSession(plugin)
        val ctx = session.io.context
        assertSame(session.command, PlatformFactory.services(ctx)?.command)
        // No provider is registered on the context, and the empty probe shows that no initializer
        // ran.
        assertNull(ctx[PlatformProvider.CONTEXT_KEY])
        assertTrue(Probe.calls.isEmpty())
    }
}
