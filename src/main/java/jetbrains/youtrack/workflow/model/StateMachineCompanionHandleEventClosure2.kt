package jetbrains.youtrack.workflow.model

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.workflow.persistent.NotARule

internal class StateMachineCompanionHandleEventClosure2 constructor(
    private val issue: Entity,
    private val stateMachines: Iterable<StateMachine>,
    private val event: Event
) : Function0<Unit> {
    override fun invoke() {
        val iterableChangesContainer = EventContext(issue, NotARule("iterableChangesContainer"))
        // every machine handles the event in a context chained to the previous machine's context
        stateMachines.fold(iterableChangesContainer) { context, sm ->
            val newContext = EventContext(context, sm)
            sm.handle(event, newContext)
            newContext
        }
        iterableChangesContainer.applyIterableChanges()
    }

}
