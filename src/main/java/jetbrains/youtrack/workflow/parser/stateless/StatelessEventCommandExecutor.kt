/*
 * Runs a stateless workflow action on an issue once a command naming that action has been parsed.
 */
package jetbrains.youtrack.workflow.parser.stateless

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.plugin.actionsProviders
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.parser.EventCommandExecutor

open class StatelessEventCommandExecutor(field: IField?, event: Event) : EventCommandExecutor(field, event) {

    override fun handleEvent(issue: XdIssue) {
        // Picks the first action applicable to the issue in its project whose name equals the
        // event's; if none matches, nothing runs.
        actionsProviders.getApplicableActions(issue, issue.project).firstOrNull { it.name == event.name }?.execute(issue, issue.project)
    }
}
