/*
 * Wraps a state machine rule as a change handler in the CYCLIC group with priority -1. It defers
 * to the base workflow wrapper, except for issues that are both new and drafts, which skip the
 * rule.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.model.StateMachine

class StateMachineWrappingChangeHandler(rule: StateMachine, issue: XdIssue, project: XdProject) :
    WorkflowRuleWrappingChangeHandler<StateMachine>(rule, issue, EntityChangeHandler.Priority(HandlerGroup.CYCLIC, -1), project) {

    override fun doInvoke(): InvocationResult {
        if (entity.isNew && (entity as XdIssue).isDraft) {
            // New draft issues are not handled here
            return InvocationResult(false, InvocationPolicy.INVOKE)
        }
        // All other issues run the rule through the base handler, including new non-draft issues
        // and existing drafts.
        return super.doInvoke()
    }
}
