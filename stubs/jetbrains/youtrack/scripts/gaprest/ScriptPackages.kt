// Stand-in for the host product's REST entities of apps and their entries and the typed views of loaded entries.
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.assertAccessible
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.gap.resource.metadata.text
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.scripts.persistent.assertAccess
import jetbrains.youtrack.scripts.persistent.getPluggableObject
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import javax.ws.rs.BadRequestException
import kotlin.reflect.KClass

private fun mayRead() = security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)

/** An app */
open class ScriptPackage : DatabaseEntity() {
    override val xdEntity: XdPlugin by entityDelegate()

    override var name: String by string_required()
    var title: String? by string()
    var version: String? by string()
    var autoAttach: Boolean by boolean()
    var language: String? by PropertyDelegate<ScriptPackage, String?>({ t, _ -> t.xdEntity.language.toString() }, { t, _, v ->
        t.xdEntity.language = v?.let { XdPackageLanguage.fromString(it) ?: throw BadRequestException("Unknown package language: $it") } ?: XdPackageLanguage.JS
    })
    val hasWidgetOrHttp: Boolean get() = xdEntity.hasWidgetOrHttp

    override fun isAccessible() = mayRead()

    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
        xdEntity.assertAccess(Operation.UPDATE)
    }

    /** Bundled apps are restored, not deleted */
    open fun canDelete(): Boolean = !xdEntity.isBundled

    fun assertExportAccess() = assertAccessible(mayRead())
}

/** An entry of an app: a script file */
open class Script : DatabaseEntity() {
    override val xdEntity: XdPluginEntry by entityDelegate()

    override var name: String by string_required()
    var script: String? by text()

    override fun assertUpdateAccess() {
        super.assertUpdateAccess()
        xdEntity.plugin.assertAccess(Operation.UPDATE)
    }

    /** The loaded object, typed by the providers of the REST views of loaded objects */
    val pluggableObject: PluggableObject?
        get() = getPluggableObject(xdEntity)?.let { loaded ->
            ServiceLocator.context.getBeansOfType(PluggableObjectsTypeProvider::class.java).values
                .firstOrNull { it.pluggableObjectModelClass == loaded::class }?.doWrap(xdEntity)
        }

    override fun isAccessible() = mayRead()
}

/** The REST view of a loaded object of one kind */
abstract class PluggableObject : DatabaseEntity() {
    override val xdEntity: XdPluginEntry by entityDelegate()
    abstract val typeAlias: String

    override fun isAccessible() = mayRead()
}

interface PluggableObjectsTypeProvider {
    val pluggableObjectModelClass: KClass<out jetbrains.youtrack.scripts.model.PluggableObject>
    fun doWrap(pluginEntry: XdPluginEntry): PluggableObject
}

/** Who sees an entry of an app in a project: users and groups */
open class PluginEntryVisibilitySettings : DatabaseEntity() {
    val visibleToUsers: List<String> get() = entity.getLinks("visibleToUsers").map { it.getProperty("login").toString() }
    val visibleToGroups: List<String> get() = entity.getLinks("visibleToGroups").map { it.getProperty("name").toString() }
}

/** Whether the bundled apps are as bundled; setting `isDefault` restores them */
class PredefinedScriptsRestoreStatus : DelegateProvider<Entity>() {
    private val loaders get() = ServiceLocator.context.getBeansOfType(jetbrains.youtrack.scripts.loader.PredefinedScriptPackagesLoader::class.java).values

    val isDefault: Boolean get() = loaders.none { it.hasScriptPackagesToRestore() }

    override fun updateFrom(that: Entity) {
        assertAccessible(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
        if ((that.transport?.get("isDefault")) == true) loaders.forEach { it.restoreAll() }
    }
}
