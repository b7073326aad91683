/*
 * Keeps the scheduled-events queue timing current by asking it to reschedule whenever an
 * XdScheduledEvent entity is added or updated.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.ext.scheduledEventsQueue
import org.springframework.stereotype.Component

@Component
class ScheduledEventsListener : BaseWorkflowEntityListener<XdScheduledEvent>(XdScheduledEvent) {

    /**
     * Returns true unconditionally, so no stage condition filters these callbacks.
     */
    override val isCorrectStage
        get() = true

    override fun added(added: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }

    override fun updated(old: XdScheduledEvent, current: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }
}
