/*
 * Runs several state machines in turn on one event for the same issue and applies iterable changes
 * once, from the final context.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd

internal class StateMachineCompanionHandleEventClosure2 constructor(
    private val issue: Entity,
    private val stateMachines: Iterable<StateMachine>,
    private val event: Event
) : Function0<Unit> {
    override fun invoke() {
        // every machine handles the event in a context chained to the previous machine's context
        stateMachines.fold(null as EventContext?) { context, sm ->
            val xdIssue = issue.toXd<XdIssue>()
            val newContext = if (context == null) EventContext(xdIssue, sm) else EventContext(context, xdIssue, sm, xdIssue.project)
            sm.handle(event, newContext)
            // Returning the context makes it the parent for the next machine; with no machines the
            // fold stays null and nothing is applied.
            newContext
        }?.applyIterableChanges()
    }

}
