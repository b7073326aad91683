/*
 * Asks the scheduled-events queue to reschedule once the application reaches the RUNNING state
 * that this listener passes to its base class.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.main.SingleElementApplicationStateListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.workflow.ext.scheduledEventsQueue
import org.springframework.stereotype.Component

@Component
class ScheduledEventsApplicationStateListener : SingleElementApplicationStateListener(ApplicationState.RUNNING) {

    override fun changed() {
        scheduledEventsQueue.reschedule()
    }

}
