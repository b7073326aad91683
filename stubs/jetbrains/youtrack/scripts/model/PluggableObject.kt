// Stand-in for the host product's scripting model: objects loaded from app entries, the contexts scripts run in,
// and the per-transaction record of the rules that ran.
package jetbrains.youtrack.scripts.model

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.app.ScriptFullName
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.internals.runInContext
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.GraalContextPool
import jetbrains.youtrack.scripts.sandbox.EvalParams
import jetbrains.youtrack.scripts.sandbox.SimpleEvalParams
import kotlinx.dnq.XdEntity
import mu.KLogger
import mu.KotlinLogging

/** Module's own action interface under the scripting module's name */
typealias Action = jetbrains.youtrack.workflow.model.Action

/** An object that declares requirements (its `requirements`) */
interface RequirementsContainer

/** An object an app entry exports, run in the Graal context pool it was loaded in */
abstract class PluggableObject(val name: String) {
    private var loadedFullName: ScriptFullName? = null

    /** The entry the object was loaded from; its name is kept, as the entry may be removed before the object */
    lateinit var xdPluginEntry: XdPluginEntry
    lateinit var contextPool: GraalContextPool

    fun loadedFrom(entry: XdPluginEntry) {
        xdPluginEntry = entry
        loadedFullName = entry.fullName
    }

    open val shortTypeName: String get() = javaClass.simpleName

    val fullName: ScriptFullName
        get() = loadedFullName ?: ScriptFullName(name.substringBeforeLast('/', ""), name.substringAfterLast('/'))

    val fqName: String get() = fullName.toString()

    open val logger: KLogger by lazy { KotlinLogging.logger("scripts.${name}") }

    abstract fun getRunner(): AbstractScriptRunner<*>

    fun <T> runInContext(block: () -> T): T = runInContext(contextPool, block)

    fun <T> withLogging(block: () -> T): T = block()
}

interface ScriptingObjectListener {
    fun addedObject(pluggableObject: PluggableObject)
    fun removedObject(pluggableObject: PluggableObject)
}

/** The context a script runs in; contexts of nested calls point at their parent */
abstract class AbstractScriptingContext(val evalParams: EvalParams = SimpleEvalParams()) : IterableWrapperFactory {
    var parent: AbstractScriptingContext? = null
        private set

    open val disableHttpPropertyName: String get() = "jetbrains.youtrack.scripts.disableHttp"

    fun setParent(parent: AbstractScriptingContext?) {
        this.parent = parent
    }

    /** The app whose script runs in the context */
    open fun getRelatedPackage(): XdPlugin? = (this as? AbstractObjectAwareContext)?.pluggableObject?.xdPluginEntry?.plugin

    /** A temporary file for a script's data; its user deletes it, or it goes when the program ends */
    fun addTmpFile(prefix: String, suffix: String): java.io.File = java.io.File.createTempFile(prefix, suffix).apply { deleteOnExit() }

    /** Wrappers write through at once, so there is nothing left to apply */
    open fun applyIterableChanges() {}
}

abstract class AbstractObjectAwareContext(val pluggableObject: PluggableObject, evalParams: EvalParams = SimpleEvalParams()) :
    AbstractScriptingContext(evalParams)

interface ProjectAwarePluginContext {
    val project: XdProject
}

/** One context per pool here, so an object is its own refreshed copy */
object scriptingObjectRefresher {
    fun refresh(pluggableObject: PluggableObject): PluggableObject = pluggableObject
}

private const val RULE_RUNS = "ruleRuns"

@Suppress("UNCHECKED_CAST")
fun TransientStoreSession.getTransactionRuleChanges(): Map<XdEntity, List<PluggableObject>>? =
    userData[RULE_RUNS] as Map<XdEntity, List<PluggableObject>>?

@Suppress("UNCHECKED_CAST")
fun TransientStoreSession.registerRuleRun(target: XdEntity, pluggableObject: PluggableObject) {
    (userData.getOrPut(RULE_RUNS) { LinkedHashMap<XdEntity, MutableList<PluggableObject>>() } as MutableMap<XdEntity, MutableList<PluggableObject>>)
        .getOrPut(target) { mutableListOf() }.add(pluggableObject)
}
