package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.database.TransientStoreSession
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList

class ScheduledEventsQueueRunnerJobEventsInlinedTransactionalClosure : Function1<TransientStoreSession, List<XdScheduledEvent>> {
  override fun invoke(session: TransientStoreSession): List<XdScheduledEvent> {
    // events due within the next second are taken as well, at most 1000 per run
    val threshold = System.currentTimeMillis() + EPS
    // Strict lt: an event at exactly now + 1000 waits; sorting keeps the earliest when over 1000
    // are due.
    return XdScheduledEvent.filter { event -> event.time lt threshold }.sortedBy(XdScheduledEvent::time).take(
        MAX_EVENTS_ONE_HANDLE).toList()
  }
}
