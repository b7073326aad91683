/*
 * Contract for handlers that receive a named event for an issue.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.persistent.issue.XdIssue

interface ScheduledEventReceiver {
    val receiverType: String
    fun receive(issue: XdIssue, event: String)
}
