/*
 * Test support: a fresh stand-in server, plugin jars written from the compiled fixture classes, and
 * the Probe that the fixtures report to. Probe stays out of the jars, so the plugins share it.
 */
package melnovia.platform

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import melnovia.common.platform.PlatformServices
import melnovia.common.runtime.PluginContext
import org.bukkit.Bukkit
import org.bukkit.StandInServer
import org.bukkit.plugin.PluginManager
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** What the fixtures saw: each callback's name with the context current while it ran. */
object Probe {
    val calls: MutableList<Pair<String, PluginContext?>> = mutableListOf()
    var servicesAtInit: PlatformServices? = null
    var providerAtInit: Any? = null
}

/** The fixture packages copied into every test plugin jar. */
private val FIXTURE_PACKAGES = listOf("fixture", "outside", "failing")

/** Each test gets a new stand-in server, whose primary thread is the test thread, and a cleared probe. */
abstract class StandInServerTest {
    @TempDir
    lateinit var dir: File
    protected lateinit var pm: PluginManager

    @BeforeEach
    fun startServer() {
        Bukkit.setServer(StandInServer())
        Probe.calls.clear()
        pm = Bukkit.getPluginManager()
    }
}

fun pluginYml(name: String, version: String = "1", depend: String = "[]", extra: String = "") =
    "name: $name\nversion: '$version'\nmain: fixture.boot.FixtureMain\ndepend: $depend\n$extra"

/** Writes [jar] aside and moves it in place, so a loader holding the old file keeps reading it. */
fun writeJar(jar: File, yml: String, descriptor: String = "plugin.yml"): File {
    val classes = File(Probe::class.java.protectionDomain.codeSource.location.toURI())
    jar.parentFile.mkdirs()
    val written = File(jar.parentFile, jar.name + ".part")
    JarOutputStream(written.outputStream()).use { out ->
        out.putNextEntry(JarEntry(descriptor))
        out.write(yml.toByteArray())
        for (pkg in FIXTURE_PACKAGES) {
            File(classes, pkg).walkTopDown().filter { it.isFile }.forEach {
                out.putNextEntry(JarEntry(it.relativeTo(classes).invariantSeparatorsPath))
                out.write(it.readBytes())
            }
        }
    }
    Files.move(written.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING)
    return jar
}
