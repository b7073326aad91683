/*
 * Looks up an event already queued for the given issue and event name, querying inside the store
 * session it is handed.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

internal class ScheduledEventsQueueAddExistingClosure(private val issue: XdIssue, private val eventName: String) : (TransientStoreSession) -> XdScheduledEvent? {
    override fun invoke(session: TransientStoreSession): XdScheduledEvent? {
        // Returns null when nothing matches; if several match, one is returned with no ordering
        // applied.
        return XdScheduledEvent.filter {
            (it.issue eq issue) and (it.event eq eventName)
        }.firstOrNull()
    }
}
