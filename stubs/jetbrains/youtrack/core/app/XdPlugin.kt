// Stand-in for the host product's apps (plug-in packages) and their entries (script files).
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.XdPropertyDelegate

/** The language of an app's package */
class XdPackageLanguage private constructor(val name: String) {
    override fun toString() = name

    companion object {
        val JS = XdPackageLanguage("js")
        val VISUAL = XdPackageLanguage("visual")
        val MPS = XdPackageLanguage("mps")
        private val values = listOf(JS, VISUAL, MPS)

        fun fromString(name: String): XdPackageLanguage? = values.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}

enum class XdAppTag { WORKFLOW }

/** The name of a script: its package and its own name */
data class ScriptFullName(val pkg: String, val name: String) {
    override fun toString() = "$pkg/$name"

    /** Whether the script was converted from an older workflow format: none is here */
    val converted: Boolean get() = false
}

class XdPlugin(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdPlugin>("Plugin") {
        fun find(name: String): XdPlugin? = filter { it.name eq name }.firstOrNull()
    }

    var name by xdRequiredStringProp()
    var title by xdStringProp()
    var version by xdStringProp()
    var description by xdStringProp()
    var language by XdPropertyDelegate<XdPlugin, XdPackageLanguage>(false,
        { e, n -> (e.getProperty(n) as String?)?.let { XdPackageLanguage.fromString(it) } ?: XdPackageLanguage.JS },
        { e, n, v -> e.setProperty(n, v.name) })
    var autoAttach by xdBooleanProp()
    var isCustom by xdBooleanProp()
    var showAsApp by xdBooleanProp()
    /** Bundled with the product */
    var isBundled by xdBooleanProp()
    /** A reload of the package may replace its files */
    var allowAutoUpdate by xdBooleanProp()
    var model by xdBlobStringProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0_1(XdUser)
    val entries: XdMutableQuery<XdPluginEntry> by xdChildren0_N(XdPluginEntry::plugin)

    /** An app with widgets or HTTP handlers; workflow packages have neither */
    val hasWidgetOrHttp: Boolean get() = false

    /** Set by the import on the package it returns */
    var loadedAsNew = false

    /** How many entries the bundled package has as bundled */
    var originalScriptsCount by xdIntProp()
}

class XdPluginEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdPluginEntry>("PluginEntry") {
        fun calculateScriptHash(script: String): String =
            java.security.MessageDigest.getInstance("SHA-256").digest(script.toByteArray()).joinToString("") { "%02x".format(it) }

        /** The entry by its app's name and its own: `<app>/<entry>` */
        fun findByFullName(fullName: String): XdPluginEntry? =
            XdPlugin.find(fullName.substringBeforeLast('/'))?.entries?.filter { it.name eq fullName.substringAfterLast('/') }?.firstOrNull()
    }

    var name by xdRequiredStringProp()
    var script by xdBlobStringProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0_1(XdUser)
    var plugin: XdPlugin by xdParent(XdPlugin::entries)
    /** The hash of the entry's script as bundled */
    var originalHash by xdStringProp()

    val fullName: ScriptFullName get() = ScriptFullName(plugin.name, name)
}
