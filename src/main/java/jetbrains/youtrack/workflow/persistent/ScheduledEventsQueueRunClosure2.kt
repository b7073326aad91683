/*
 * Builds the log message announcing that a time event is being handled for an issue.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.persistent.XdIssue

internal class ScheduledEventsQueueRunClosure2(private val event: String, private val issue: XdIssue): Function0<String> {
  override fun invoke(): String {
    return "Handle time event [$event] for issue [${issue.idReadable}]"
  }
}
