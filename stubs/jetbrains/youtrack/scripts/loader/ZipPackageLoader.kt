// Stand-in for the host product's loader of a package from a zip: the package import, keeping the given update time.
package jetbrains.youtrack.scripts.loader

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.persistent.import
import org.apache.commons.compress.archivers.zip.ZipFile

class ZipPackageLoader(private val fileName: String, private val zip: ZipFile, private val updated: Long, private val loaded: (XdPlugin) -> Unit) {
    fun load(): XdPlugin {
        val files = zip.entries.asSequence().filter { !it.isDirectory }
            .associate { it.name to zip.getInputStream(it).use { s -> s.readBytes().toString(Charsets.UTF_8) } }
        return XdPlugin.import(fileName, files, updated).also(loaded)
    }
}
