/*
 * Transaction callback that deletes the issue's scheduled events belonging to this state machine
 * that were not just planned. It loads the target issue's scheduled events, drops those in
 * addedEvents, parses each event string and keeps only matches on machine name and state field,
 * then deletes them.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.scheduled.XdScheduledEvent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

internal class StateMachinePlanTimeEventsClosure4 constructor(
        private val stateMachine: StateMachine,
        private val context: EventContext,
        private val addedEvents: List<XdScheduledEvent>
) : Function1<TransientStoreSession, Unit> {
    override fun invoke(txn: TransientStoreSession) {
        val eventsToRemove = XdScheduledEvent.filter { it.issue eq (context.target as XdIssue) }
                .asSequence()
                .minus(addedEvents)
                .filter { val event = StateMachineTimeEvent.fromString(it.event)
                    // Both the machine name and the field name must match, so events of other
                    // machines on the same issue are kept.
                    event.stateMachineName == stateMachine.name && event.stateFieldName == stateMachine.fieldName
                }
                .toList()

        stateMachine.logger.trace { "Found ${eventsToRemove.size} outdated scheduled events to remove" }
        eventsToRemove.forEach(XdScheduledEvent::delete)
    }

}
