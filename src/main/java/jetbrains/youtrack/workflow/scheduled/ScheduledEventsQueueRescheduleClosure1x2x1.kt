/*
 * Builds the debug message for a rescheduled event lazily. It reads the event name, the time
 * formatted by queue.getReadableDate and the issue id only when invoked.
 */
package jetbrains.youtrack.workflow.scheduled

internal class ScheduledEventsQueueRescheduleClosure1x2x1(
    private val scheduledEvent: XdScheduledEvent,
    private val queue: ScheduledEventsQueue
) : () -> Any? {
    override fun invoke(): Any? {
        return "Reschedule next nearest time event [${scheduledEvent.event}] at [${queue.getReadableDate(scheduledEvent.time)}] for issue [${scheduledEvent.issue.idReadable}]"
    }
}
