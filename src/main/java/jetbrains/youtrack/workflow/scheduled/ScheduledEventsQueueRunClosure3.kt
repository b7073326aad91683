/*
 * Builds the log message for a time event whose state field has no state machine, only when
 * invoked.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.workflow.model.TimeEvent

internal class ScheduledEventsQueueRunClosure3(private val timeEvent: TimeEvent) : () -> String {
    override fun invoke() = "Can't find statemachine for field [${timeEvent.stateFieldName}]"
}
