package jetbrains.youtrack.workflow.model

import jetbrains.exodus.entitystore.Entity

internal class StateMachineCompanionHandleEventClosure constructor(
    private val issue: Entity,
    private val stateMachine: StateMachine,
    private val event: Event
) : Function0<Unit> {
    override fun invoke() {
        val context = EventContext(issue, stateMachine)
        stateMachine.handle(event, context)
        context.applyIterableChanges()
    }

}
