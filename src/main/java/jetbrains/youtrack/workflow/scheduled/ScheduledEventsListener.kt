/*
 * Watches XdScheduledEvent entities and calls scheduledEventsQueue.reschedule() after every add,
 * update or removal, whatever changed. The isCorrectStage property is fixed to true.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.scripts.model.BaseWorkflowEntityListener

import org.springframework.stereotype.Component

@Component
class ScheduledEventsListener : BaseWorkflowEntityListener<XdScheduledEvent>(XdScheduledEvent.Companion) {
    override val isCorrectStage: Boolean = true

    override fun added(added: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }

    override fun updated(old: XdScheduledEvent, current: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }

    override fun removed(removed: XdScheduledEvent) {
        scheduledEventsQueue.reschedule()
    }
}
