/*
 * Wraps a workflow rule as an entity change handler with a conditional invocation policy. doInvoke
 * runs the rule's BEFORE_FLUSH event inside the current transaction-scoped scripting context.
 * Whether the rule handled the event decides if the handler may be invoked again. equals and
 * hashCode identify a handler only by its rule and entity, so two wrappers for the same pair
 * compare equal.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule
import kotlinx.dnq.XdEntity

abstract class WorkflowRuleWrappingChangeHandler<T : Rule>(
    val rule: T,
    entity: XdEntity,
    priority: EntityChangeHandler.Priority,
    val project: XdProject
) : EntityChangeHandler<XdEntity>(entity, priority, InvocationPolicy.CONDITIONAL) {
    override fun doInvoke(): EntityChangeHandler.InvocationResult {
        // If no context is on the holder's tail, error throws IllegalStateException instead of
        // running the rule.
        val context = scriptingContextHolder.getTail()
                ?: error("No transaction-scoped context available")

        // When the rule handles the event, the result reports success and switches to DONT_INVOKE.
        // Otherwise it keeps CONDITIONAL, so the handler can be invoked again later.
        return if (rule.handle(Event.BEFORE_FLUSH, EventContext(context, entity, rule, project)))
            EntityChangeHandler.InvocationResult(true, InvocationPolicy.DONT_INVOKE)
        else
            EntityChangeHandler.InvocationResult(false, InvocationPolicy.CONDITIONAL)
    }

    /**
     * Project, priority and concrete subclass are ignored. Two different subclasses wrapping the
     * same rule and entity therefore compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is WorkflowRuleWrappingChangeHandler<*>) {
            return false
        }
        if (rule != other.rule) {
            return false
        }
        if (entity != other.entity) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = rule.hashCode()
        // The 31-multiplier combination uses the same two fields as equals, which keeps hashing
        // consistent with equality.
        result = 31 * result + entity.hashCode()
        return result
    }
}
