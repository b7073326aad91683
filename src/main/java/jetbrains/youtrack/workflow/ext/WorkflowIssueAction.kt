/*
 * Adapts a StatelessActionRule to the IssueAction interface and builds its command text.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.keyword.predefinedFieldAction
import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.workflow.model.StatelessActionRule

class WorkflowIssueAction(rule: StatelessActionRule) : WorkflowEntityAction(rule), IssueAction {

    /**
     * Joins the predefined field action's presentation and the action name with one space.
     */
    fun getCommand(): String {
        return predefinedFieldAction.getPresentation() + " " + name
    }
}
