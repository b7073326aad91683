/*
 * Fetches, inside a store session, the next batch of scheduled events the runner job should
 * handle.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList

internal class ScheduledEventsQueueRunnerJobEventsClosure(private val job: ScheduledEventsQueue.RunnerJob) : (TransientStoreSession) -> List<XdScheduledEvent> {
    override fun invoke(session: TransientStoreSession): List<XdScheduledEvent> {
        // events due before now + eps, earliest first, at most 1000 per run
        val threshold = System.currentTimeMillis() + job.queue.eps
        // The bound is strict: with eps 500 at clock 10000, an event at 10499 is taken and one at
        // 10500 waits for a later run.
        return XdScheduledEvent.filter { it.time lt threshold }
            .sortedBy(XdScheduledEvent::time)
            .take(ScheduledEventsQueue.MAX_EVENTS_ONE_HANDLE)
            .toList()
    }
}
