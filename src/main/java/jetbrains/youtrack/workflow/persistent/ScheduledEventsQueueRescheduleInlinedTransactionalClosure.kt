/*
 * Finds the stored scheduled event with the earliest time and queues the queue's job on its job
 * processor for that time. It returns the queued job, or null when no events are stored.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.core.execution.Job
import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy

class ScheduledEventsQueueRescheduleInlinedTransactionalClosure(private val queue: ScheduledEventsQueue): Function1<TransientStoreSession, Job?> {
  override fun invoke(session: TransientStoreSession): Job? {
    // The ascending sort by time makes the first element the nearest due event.
    val event = XdScheduledEvent.all().sortedBy(XdScheduledEvent::time).firstOrNull()
    var job: Job? = null
    if (event != null) {
      ScheduledEventsQueue.logger.debug {
        "Reschedule next nearest time event [${event.event}] at [${queue.getReadableDate(
            event.time)}] for issue [${event.issue.idReadable}]"
      }
      job = queue.jobProcessor.queueAt(queue.job, event.time)
    }
    return job
  }
}
