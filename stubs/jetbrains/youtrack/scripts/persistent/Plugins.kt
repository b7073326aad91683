// Stand-in for the host product's app configurations: which apps and which of their entries are attached
// to which projects, and the import and export of app packages as zip files.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import jetbrains.youtrack.scripts.loader.InMemoryPackageEntry
import jetbrains.youtrack.scripts.loader.PackageDistribution
import jetbrains.youtrack.scripts.loader.preprocessed
import jetbrains.youtrack.scripts.loader.ZipPackageLoader
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdParent
import java.io.File
import java.util.zip.ZipEntry
import org.apache.commons.compress.archivers.zip.ZipFile
import java.util.zip.ZipOutputStream

/** An app attached to a project */
class XdProjectPluginConfiguration(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdProjectPluginConfiguration>("ProjectPluginConfiguration") {
        fun find(project: XdProject, plugin: XdPlugin): XdProjectPluginConfiguration? =
            filter { (it.project eq project) and (it.plugin eq plugin) }.firstOrNull()
    }

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var plugin: XdPlugin by xdLink1(XdPlugin, onTargetDelete = OnDeletePolicy.CASCADE)
    val entryConfigurations: XdMutableQuery<XdPluginEntryConfiguration> by xdChildren0_N(XdPluginEntryConfiguration::pluginConfiguration)
}

/** An entry of an app attached to a project, enabled or not */
class XdPluginEntryConfiguration(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdPluginEntryConfiguration>("PluginEntryConfiguration")

    var entry: XdPluginEntry by xdLink1(XdPluginEntry, onTargetDelete = OnDeletePolicy.CASCADE)
    var pluginConfiguration: XdProjectPluginConfiguration by xdParent(XdProjectPluginConfiguration::entryConfigurations)
    var enabled by xdBooleanProp()
    val visibleToUsers by xdLink0_N(XdUser)
    val visibleToGroups by xdLink0_N(XdUserGroup)
}

val XdProject.plugins: XdQuery<XdPlugin>
    get() = XdQueryImpl(XdPlugin) { XdProjectPluginConfiguration.filter { c -> c.project eq this@plugins }.asSequence().map { it.plugin.entity }.distinct().asIterable() }

val XdProject.pluginEntryConfigurations: List<XdPluginEntryConfiguration>
    get() = XdProjectPluginConfiguration.filter { c -> c.project eq this@pluginEntryConfigurations }.asSequence()
        .flatMap { it.entryConfigurations.asSequence() }.toList()

@JvmName("pluginEntryConfigurationsOf")
fun XdProject.getPluginEntryConfigurations() = pluginEntryConfigurations

fun XdPluginEntry.getConfigurations(): List<XdPluginEntryConfiguration> =
    XdPluginEntryConfiguration.filter { it.entry eq this@getConfigurations }.toList()

/** The enabled configurations of the entry in projects that are not archived */
fun XdPluginEntry.getActiveConfigurations(): List<XdPluginEntryConfiguration> =
    getConfigurations().filter { it.enabled && !it.pluginConfiguration.project.archived }

fun XdPlugin.getAttachedProjects(): List<XdProject> =
    XdProjectPluginConfiguration.filter { it.plugin eq this@getAttachedProjects }.toList().map { it.project }

fun XdPluginEntry.getAttachedProjects(): List<XdProject> = getConfigurations().map { it.pluginConfiguration.project }

fun XdPlugin.getAttachedActiveProjects(): List<XdProject> = getAttachedProjects().filter { !it.archived }

fun XdPluginEntry.getAttachedActiveProjects(): List<XdProject> = getActiveConfigurations().map { it.pluginConfiguration.project }

@JvmName("attachedActiveProjectsOf")
fun getAttachedActiveProjects(entry: XdPluginEntry) = entry.getAttachedActiveProjects()

@JvmName("attachedActiveProjectsOf")
fun getAttachedActiveProjects(plugin: XdPlugin) = plugin.getAttachedActiveProjects()

/** An entry is active unless its app switched it off everywhere; apps here have no such switch */
val XdPluginEntry.activatedGlobally: Boolean get() = true

fun getPluggableObject(entry: XdPluginEntry): PluggableObject? = loadedPluggableObjectsLocal.getPluggableObject(entry)

/** An entry can be attached when it holds a loaded object, not when it is a library file */
fun XdPluginEntry.getCanBeAttached(): Boolean = getPluggableObject(this) != null

private fun XdPlugin.configurationFor(project: XdProject) =
    XdProjectPluginConfiguration.find(project, this) ?: XdProjectPluginConfiguration.new {
        this.project = project
        this.plugin = this@configurationFor
    }

/** Attaches the app and every entry that can be attached, enabled */
infix fun XdPlugin.attach(project: XdProject) {
    entries.toList().filter { it.getCanBeAttached() }.forEach { it.attach(project) }
    configurationFor(project)
}

infix fun XdPlugin.detach(project: XdProject) {
    XdProjectPluginConfiguration.find(project, this)?.delete()
}

infix fun XdPluginEntry.attach(project: XdProject): XdPluginEntryConfiguration {
    val configuration = plugin.configurationFor(project)
    return configuration.entryConfigurations.filter { it.entry eq this@attach }.firstOrNull()
        ?: XdPluginEntryConfiguration.new {
            entry = this@attach
            enabled = true
            configuration.entryConfigurations.add(this)
        }
}

infix fun XdPluginEntry.detach(project: XdProject) {
    XdProjectPluginConfiguration.find(project, plugin)?.entryConfigurations?.filter { it.entry eq this@detach }?.toList()?.forEach { it.delete() }
}

/**
 * Imports an app package: a zip of script files and a package.json naming the package.
 * A package of the same name is updated; its entries are loaded when the transaction is flushed.
 */
fun XdPlugin.Companion.import(fileName: String, archive: File): XdPlugin =
    ZipFile.builder().setFile(archive).get().use { zip -> ZipPackageLoader(fileName, zip, System.currentTimeMillis()) {}.load() }

/** Imports a package from its files by name, updated at the given time; the preprocessor beans may change the files first */
fun XdPlugin.Companion.import(fileName: String, files: Map<String, String>, updated: Long): XdPlugin {
    // files may sit in one folder of the archive
    val root = files.keys.map { it.substringBefore('/', "") }.distinct().singleOrNull()?.takeIf { it.isNotEmpty() }
    val byName = files.mapKeys { (name, _) -> if (root != null) name.removePrefix("$root/") else name }
    val manifest = byName["package.json"]?.let { PackageManifest.parse(it) } ?: PackageManifest(fileName.substringAfterLast('/').removeSuffix(".zip"), null, null, null)
    val existing = find(manifest.name)
    if (!security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) && !security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) {
        throw SecurityException("Access denied")
    }
    existing?.assertAccess(Operation.UPDATE)
    val distribution = PackageDistribution(manifest, byName.filterKeys { it != "package.json" }.map { (name, body) -> InMemoryPackageEntry(name, updated, body) }).preprocessed()
    val plugin = existing ?: new { name = manifest.name }
    plugin.loadedAsNew = existing == null
    plugin.title = manifest.title
    plugin.version = manifest.version
    plugin.description = manifest.description
    plugin.language = if (distribution.modelSource != null) XdPackageLanguage.VISUAL else XdPackageLanguage.JS
    plugin.model = distribution.modelSource?.bodyAsString
    plugin.updated = updated
    plugin.updatedBy = xdLoggedInUserOrNull
    val scripts = distribution.packageEntries.filter { it.name.endsWith(".js") }.associate { it.name.removeSuffix(".js") to it.bodyAsString }
    plugin.entries.toList().filter { it.name !in scripts }.forEach { it.delete() }
    scripts.forEach { (name, source) ->
        val entry = plugin.entries.filter { it.name eq name }.firstOrNull() ?: XdPluginEntry.new {
            this.name = name
            plugin.entries.add(this)
        }
        if (entry.script != source) {
            entry.script = source
            entry.updated = plugin.updated
            entry.updatedBy = plugin.updatedBy
        }
    }
    return plugin
}

/** Writes the package.json and the script files of the app into a zip */
fun XdPlugin.zipToFile(file: File, additionalFiles: List<File> = emptyList()) {
    ZipOutputStream(file.outputStream()).use { zip ->
        fun put(name: String, content: ByteArray) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(content)
            zip.closeEntry()
        }
        put("package.json", PackageManifest(name, title, version, description).toJson().toByteArray())
        model?.let { put("model.json", it.toByteArray()) }
        entries.toList().sortedBy { it.name }.forEach { put("${it.name}.js", (it.script ?: "").toByteArray()) }
        additionalFiles.forEach { put(it.name, it.readBytes()) }
    }
}

class PackageManifest(val name: String, val title: String?, val version: String?, val description: String?) {
    fun toJson(): String = mapper.writeValueAsString(linkedMapOf("name" to name, "title" to title, "version" to version, "description" to description).filterValues { it != null })

    companion object {
        private val mapper = com.fasterxml.jackson.databind.ObjectMapper()

        fun parse(json: String): PackageManifest {
            val tree = mapper.readTree(json)
            fun text(name: String) = tree.get(name)?.takeIf { it.isTextual }?.asText()
            return PackageManifest(text("name") ?: throw IllegalArgumentException("package.json has no name"), text("title"), text("version"), text("description"))
        }
    }
}
