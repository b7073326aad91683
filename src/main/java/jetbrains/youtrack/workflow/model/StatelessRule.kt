/*
 * Defines a rule bound to one event, where an optional guard decides whether its action runs.
 * Handling stores the event context for the current thread, refreshes the rule object and checks
 * the event. It then evaluates the guard and either runs the action or calls onFailedGuard. The
 * stored context is removed afterward on every path.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.app.XdAppTag
import jetbrains.youtrack.scripts.model.Action
import jetbrains.youtrack.scripts.model.scriptingObjectRefresher
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import kotlinx.dnq.XdEntity

open class StatelessRule(name: String) : Rule(name) {
    constructor(name: String, event: Event) : this(name) {
        this.event = event
    }

    constructor(name: String, event: Event, guard: Guard?, action: Action) : this(name, event) {
        this.guard = guard
        this.action = action
        // Rules built with a guard and an action react to changes by default; runOnRemoval stays
        // false.
        runOnChange = true
    }

    constructor(name: String, event: String, guard: Guard?, action: Action) : this(name, Event(event), guard, action)

    lateinit var event: Event
    var guard: Guard? = null
    lateinit var action: Action
    var runOnChange = false
    var runOnRemoval = false

    protected open fun onFailedGuard(xdEntity: XdEntity) { }
    open val relatedAppTag: XdAppTag get() = XdAppTag.WORKFLOW

    fun handleInContext(context: EventContext) {
        runInContext { handle(event, context) }
    }

    override fun doHandle(event: Event, context: EventContext): Boolean = withLogging {
        try {
            scriptingContextHolder.set(context)

            // Guard and action are read from this refreshed copy, not from the receiver.
            val rule = scriptingObjectRefresher.refresh(this) as StatelessRule
            if (!canHandleEvent(event, context)) return@withLogging false
            logger.trace { "[$fqName] handle [$event] in context [$context]" }
            if (rule.guard == null || rule.guard!!.guard(context)) {
                logger.trace { "[$fqName] guard is true, execute consequence action." }
                rule.action.action(context)
                return@withLogging true
            }
            onFailedGuard(context.target)
        } catch (t: Throwable) {
            // A failure goes through handleException and wrapRuntimeException; when the wrapped
            // result is null, the error is dropped and doHandle returns false.
            wrapRuntimeException(handleException(t), context)?.let { throw it }
        } finally {
            scriptingContextHolder.remove()
        }
        false
    }

    override val shortTypeName = "on-change"

    /**
     * Matches only when the incoming event equals the event this rule was built with.
     */
    override fun canReallyHandleEvent(event: Event, context: EventContext) = this.event == event
}
