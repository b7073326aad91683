/*
 * Builds the log message for when no state machine exists for the time event's state field.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.model.TimeEvent

internal class ScheduledEventsQueueRunClosure3(private val timeEvent: TimeEvent): Function0<String> {
  override fun invoke(): String {
    return "Can't find statemachine for field [${timeEvent.stateFieldName}]"
  }
}
