/*
 * Applies a parsed event to an issue's state machine. If a custom field prototype is given, the
 * machine is looked up by project and prototype; otherwise it is looked up by issue and event. If
 * no machine is found, the event is ignored.
 */
package jetbrains.youtrack.workflow.parser.statefull

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.parser.EventCommandExecutor

open class StatefulEventCommandExecutor(field: IField, event: Event, val prototype: XdCustomFieldPrototype?) : EventCommandExecutor(field, event) {

    override fun handleEvent(issue: XdIssue) {
        val machine = if (prototype != null) {
            StateMachine.getStateMachine(issue.project, prototype)
        } else {
            StateMachine.getStateMachine(issue, event)
        }
        machine?.handle(event, issue)
    }
}
