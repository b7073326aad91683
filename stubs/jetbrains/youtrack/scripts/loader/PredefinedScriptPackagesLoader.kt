// Stand-in for the host product's loaders of bundled app packages: a folder holds one folder per package
// (its package.json and its files), which are imported as apps; a change to a bundled app is noted on it.
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.persistent.PackageManifest
import jetbrains.youtrack.scripts.persistent.import
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component
import java.io.File
import java.io.InputStream
import java.net.URL

/** A script of a package, named without its extension */
open class ScriptSource(val name: String, private val open: () -> InputStream) {
    val body: InputStream get() = open()
}

/** A script read from a resource */
class ScriptFile(name: String, url: URL) : ScriptSource(name, { url.openStream() })

val PackageDistribution.info: PackageManifest get() = manifest

val PackageDistribution.scriptSources: List<ScriptSource>
    get() = packageEntries.filter { it.name.endsWith(".js") }
        .map { entry -> ScriptSource(entry.name.removeSuffix(".js")) { (entry.bodyAsString ?: "").byteInputStream() } }

/** Reads the packages of a folder and stores them as apps */
open class ScriptsLoader(private val rootFolderPath: String) {
    /** Every folder under the root that holds a package.json */
    open fun getPackages(): Iterable<PackageDistribution> =
        (File(rootFolderPath).takeIf { rootFolderPath.isNotEmpty() }?.listFiles() ?: emptyArray())
            .filter { File(it, "package.json").isFile }.sortedBy { it.name }.map { folder ->
                PackageDistribution(PackageManifest.parse(File(folder, "package.json").readText()),
                    folder.walkTopDown().filter { it.isFile && it.name != "package.json" }
                        .map { InMemoryPackageEntry(it.relativeTo(folder).invariantSeparatorsPath, it.lastModified(), it.readText()) }.toList())
            }

    /** Imports each package the way an uploaded one is imported; it is then a bundled app */
    open fun load() {
        getPackages().forEach { distribution ->
            val files = distribution.packageEntries.associate { it.name to (it.bodyAsString ?: "") } + ("package.json" to distribution.manifest.toJson())
            val pkg = XdPlugin.import(distribution.manifest.name, files, System.currentTimeMillis())
            pkg.isBundled = true
            packageProcessed(pkg)
        }
    }

    open fun packageProcessed(pkg: XdPlugin) {}

    /** Writes a script into the given entry, or into the package's entry of that name, or into a new one */
    open fun processScript(scriptSource: ScriptSource, pkg: XdPlugin, existingScript: XdPluginEntry? = null) {
        val entry = existingScript ?: pkg.entries.filter { it.name eq scriptSource.name }.firstOrNull()
            ?: XdPluginEntry.new { name = scriptSource.name; pkg.entries.add(this) }
        entry.name = scriptSource.name
        entry.script = scriptSource.body.reader().use { it.readText() }
        pkg.isBundled = true
    }
}

abstract class PredefinedScriptPackagesLoader(rootFolderPath: String, val type: String) : ScriptsLoader(rootFolderPath) {
    abstract fun hasScriptPackagesToRestore(): Boolean
    abstract fun restoreAll()
}

/** A bundled app allows auto updates while its entries are the bundled ones: same count, each with its original hash */
@Component
class BundledPackagesChangeListener : AppLifecycleListener {
    private fun noteChange(pkg: XdPlugin) {
        if (!pkg.isBundled) return
        val entries = pkg.entries.toList()
        pkg.allowAutoUpdate = entries.size == pkg.originalScriptsCount &&
            entries.all { it.originalHash == XdPluginEntry.calculateScriptHash(it.script ?: "") }
    }

    override fun start() {
        transientEntityStore.eventsMultiplexer.addListener(XdPluginEntry, object : XdEntityListener<XdPluginEntry> {
            override fun addedSyncBeforeConstraints(added: XdPluginEntry) = noteChange(added.plugin)
            override fun updatedSyncBeforeConstraints(old: XdPluginEntry, current: XdPluginEntry) = noteChange(current.plugin)
            override fun removedSyncBeforeConstraints(removed: XdPluginEntry) = noteChange(removed.plugin)
        })
    }
}
