/*
 * Runs one state machine on an event for an issue: builds a context from the issue, lets the
 * machine handle the event, then applies the context's iterable changes.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

internal class StateMachineCompanionHandleEventClosure constructor(
    private val issue: Entity,
    private val stateMachine: StateMachine,
    private val event: Event
) : Function0<Unit> {
    override fun invoke() {
        val context = EventContext(issue.toXd<XdIssue>(), stateMachine)
        stateMachine.handle(event, context)
        context.applyIterableChanges()
    }

}
