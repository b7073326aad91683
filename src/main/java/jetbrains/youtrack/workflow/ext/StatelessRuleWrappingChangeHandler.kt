/*
 * Decides whether a stateless workflow rule runs for a changed entity, as a cyclic-group change
 * handler with priority 1. Entities that are not project documents are skipped with DONT_INVOKE.
 * New draft issues, and documents that match neither rule flag, return false with INVOKE.
 * Otherwise the rule runs through the superclass.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.EntityChangeHandler
import jetbrains.youtrack.api.workflow.configuration.HandlerGroup
import jetbrains.youtrack.api.workflow.configuration.InvocationPolicy
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.model.StatelessRule

import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.reattach

class StatelessRuleWrappingChangeHandler(
        rule: StatelessRule,
        entity: XdEntity,
        project: XdProject) : WorkflowRuleWrappingChangeHandler<StatelessRule>(rule, entity, EntityChangeHandler.Priority(HandlerGroup.CYCLIC, 1), project) {
    override fun doInvoke(): EntityChangeHandler.InvocationResult {
        return if (entity !is XdProjectDocument)
            EntityChangeHandler.InvocationResult(false, InvocationPolicy.DONT_INVOKE)
        else if (isNew() && isDraft())
            EntityChangeHandler.InvocationResult(false, InvocationPolicy.INVOKE)
        else {
            val deleted = (entity as XdProjectDocument).deleted
            // Removal fires only when the deleted flag itself changed, so later edits of an
            // already deleted document do not fire it again. Change runs require the document not
            // to be deleted.
            if (rule.runOnRemoval && deleted && entity.reattach().hasChanges("deleted") ||
                    rule.runOnChange && !deleted)
                super.doInvoke()
            else
                EntityChangeHandler.InvocationResult(false, InvocationPolicy.INVOKE)
        }
    }


    private fun isNew() = if (entity is XdIssue) entity.isNew else false

    private fun isDraft() = if (entity is XdIssue) (entity as XdIssue).isDraft else false

}
