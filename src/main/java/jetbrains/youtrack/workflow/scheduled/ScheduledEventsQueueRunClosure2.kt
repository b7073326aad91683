/*
 * Builds, on each call, the message announcing that a time event is handled for an issue.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal class ScheduledEventsQueueRunClosure2(private val event: String, private val issue: XdIssue): Function0<Any?> {

  override operator fun invoke(): Any? = "Handle time event [${event}] for issue [${issue.idReadable}]"
}
