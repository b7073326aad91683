/*
 * Builds the log message for a time event that is skipped because its issue was deleted.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.persistent.XdIssue

internal class ScheduledEventsQueueRunClosure(private val event: String, private val issue: XdIssue): Function0<String> {
  override fun invoke(): String {
    return "Handle time event [$event] called for deleted issue [${issue.idReadable}], skipping"
  }
}
