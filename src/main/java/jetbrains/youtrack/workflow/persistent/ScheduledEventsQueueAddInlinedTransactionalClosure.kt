/*
 * Looks up an existing scheduled event matching both the given issue and event name inside a store
 * session, returning the first match or null when none exists.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class ScheduledEventsQueueAddInlinedTransactionalClosure(private val issue: XdIssue, private val eventName: String?): Function1<TransientStoreSession, XdScheduledEvent?> {
  override fun invoke(session: TransientStoreSession): XdScheduledEvent? {
    return XdScheduledEvent.filter { q ->
      (q.issue eq issue).and(
          q.event eq eventName)
    }.firstOrNull()
  }
}
