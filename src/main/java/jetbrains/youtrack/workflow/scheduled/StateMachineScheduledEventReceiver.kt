/*
 * Receives scheduled time events of the "stateMachine" receiver type. It parses the event string
 * and hands the event name to the state machine that the issue's project defines for the parsed
 * state field.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.workflow.model.StateMachine
import jetbrains.youtrack.workflow.model.StateMachineTimeEvent
import org.springframework.stereotype.Component

@Component
class StateMachineScheduledEventReceiver: ScheduledEventReceiver {

  override val receiverType: String = "stateMachine"

  override fun receive(issue: XdIssue, event: String) {
    val timeEvent = StateMachineTimeEvent.fromString(event)
    val stateMachine = StateMachine.getStateMachine(issue.project, timeEvent.stateFieldName)
    // When the project has no state machine for that field, the event is dropped and only a
    // warning is logged.
    if (stateMachine != null) {
      stateMachine.handle(timeEvent.name, issue)
    } else {
      ScheduledEventsQueue.logger.warn { "Can't find statemachine for field [${timeEvent.stateFieldName}]" }
    }
  }
}
