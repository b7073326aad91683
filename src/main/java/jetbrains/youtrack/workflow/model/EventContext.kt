/*
 * Holds the target entity and project for one rule run, wraps both for scripts, and provides
 * helpers that raise workflow exceptions. The primary constructor builds eval params from the
 * project's plugin configuration for the rule's plugin. The secondary constructors set target and
 * targetWrapper, and one of them also links a parent context. Because target is lateinit, it must
 * be set before toString, throwAssertException, require or targetReadableId are called.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.charisma.main.isEmpty
import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.api.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.model.AbstractObjectAwareContext
import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.model.ProjectAwarePluginContext
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.sandbox.PersistentEvalParamsAdapter
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import kotlinx.dnq.XdEntity

/**
 * Base class for contexts passed to events processors
 */
open class EventContext(rule: Rule, override val project: XdProject) : AbstractObjectAwareContext(rule, PersistentEvalParamsAdapter(XdProjectPluginConfiguration.find(project, rule.xdPluginEntry.plugin))), ProjectAwarePluginContext {
    /**
     * Only the secondary constructors set this, so a context built with the primary constructor
     * alone throws UninitializedPropertyAccessException when it is read.
     */
    @PluginSandbox lateinit var targetWrapper: PersistentEntityWrapper

    /**
     * Built during construction with this, hence the LeakingThis suppression; at this point any
     * subclass fields are not yet initialized.
     */
    @PluginSandbox @Suppress("LeakingThis") val projectWrapper: PersistentEntityWrapper = PersistentEntityWrapper(this, project.entity as TransientEntity)

    /**
     * Recomputed on every access: the configuration is looked up again and wrapped anew each time.
     */
    @PluginSandbox open val appConfiguration: PersistentEntityWrapper get() = PersistentEntityWrapper.wrap(XdProjectPluginConfiguration.find(this.project, pluggableObject.xdPluginEntry.plugin), this)
    override val disableHttpPropertyName: String = "jetbrains.youtrack.workflow.disableHttp"
    lateinit var target: XdEntity
    /**
     * Nothing in this class sets it to true, so isEmpty returns false unless a subclass overrides
     * it.
     */
    private var empty = false

    constructor(target: XdEntity, rule: Rule, project: XdProject) : this(rule, project) {
        this.target = target
        this.targetWrapper = PersistentEntityWrapper.wrap(target, this)
    }

    constructor(target: XdIssue, rule: Rule) : this(target, rule, target.project)

    /**
     * setParent runs only after target and targetWrapper are set by the delegated constructor.
     */
    constructor(parent: AbstractScriptingContext, target: XdEntity, anotherRule: Rule, project: XdProject) : this(target, anotherRule, project) {
        setParent(parent)
    }

    open fun isEmpty(): Boolean = empty

    override fun toString(): String {
        return "Event context for ${target.entity.type}: $targetReadableId and rule: ${pluggableObject.fqName}"
    }

    open fun throwAssertException(errorMessage: String?) {
        throw AssertException(target, pluggableObject.fqName, errorMessage)
    }

    open fun require(entity: PersistentEntityWrapper, fieldName: String, message: String?) {
        // An empty Iterable, such as a multi-value field with no values, counts as missing just
        // like null.
        val value = entity.get(fieldName).let { if (it is Iterable<*> && it.isEmpty()) null else it }
        if (value == null) {
            // Reached only when the value is missing; the target must then be an XdIssue,
            // otherwise the cast throws ClassCastException.
            val issue = target as XdIssue
            throw if (message == null) {
                FieldRequiredException(issue, pluggableObject.fqName, fieldName)
            } else {
                FieldRequiredException(issue, pluggableObject.fqName, fieldName, message)
            }
        }
    }

    /**
     * Project documents give their readable id, and any other entity falls back to xdId.
     */
    val targetReadableId: String
        get() = target.let {
            (it as? XdProjectDocument)?.idReadable ?: target.xdId
        }
}
