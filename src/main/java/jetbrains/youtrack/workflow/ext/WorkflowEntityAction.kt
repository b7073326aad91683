/*
 * Adapts a StatelessActionRule to the EntityAction interface. Name, title and input declaration
 * are read from the rule on each access. isApplicable runs the rule's guard script with the
 * scripting context set, and execute hands an ActionEventContext to the rule's handler.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.plugin.action.EntityAction
import jetbrains.youtrack.api.plugin.action.UserInputDeclaration
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.workflow.model.ActionEventContext
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.model.StatelessActionRule
import kotlinx.dnq.XdEntity

/**
 * An action rule as an action a user applies to an entity: named by its command,
 * applicable where its guard allows, run with the user input it declares.
 */
abstract class WorkflowEntityAction(val rule: StatelessActionRule) : EntityAction {

    override val name: String
        get() = rule.event.name

    override val title: String?
        get() = rule.title

    override val userInputDeclaration: UserInputDeclaration?
        get() = rule.userInputDeclaration

    override fun isApplicable(entity: XdEntity, project: XdProject): Boolean {
        // Checked before any context is built, so entities the rule does not cover never reach the
        // guard script.
        if (!rule.isApplicableTo(entity)) {
            return false
        }
        val context = EventContext(entity, rule, project)
        // canHandleEvent short-circuits, so the guard runs only for events the rule accepts; a
        // rule without a guard counts as applicable.
        return rule.canHandleEvent(rule.event, context) && rule.runInContext {
            try {
                // Scripts reach the current event through this holder, so it is set inside
                // runInContext before the guard is called and removed in finally. That keeps the
                // thread from carrying a stale context after an exception.
                scriptingContextHolder.set(context)
                rule.guard?.guard(context) ?: true
            } catch (t: Throwable) {
                // An exception that wrapRuntimeException turns into a non-null value is rethrown;
                // when it returns null, the action is reported as not applicable.
                rule.wrapRuntimeException(Rule.handleException(t), context)?.let { throw it }
                false
            } finally {
                scriptingContextHolder.remove()
            }
        }
    }

    override fun execute(entity: XdEntity, project: XdProject) {
        // Without a parameter, the action runs with a null user input.
        execute(entity, project, null)
    }

    override fun execute(entity: XdEntity, project: XdProject, parameter: Any?) {
        rule.handle(rule.event, ActionEventContext(entity, rule, project, parameter))
    }

    /**
     * Equality and hash follow only the rule, so two wrappers of one rule count as the same
     * action.
     */
    override fun equals(other: Any?) = other is WorkflowEntityAction && other.rule == rule

    override fun hashCode() = rule.hashCode()
}
