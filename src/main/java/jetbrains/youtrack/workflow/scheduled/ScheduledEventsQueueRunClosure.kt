/*
 * Builds, on each call, the message for a time event that is skipped because its issue was
 * deleted.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal class ScheduledEventsQueueRunClosure(private val event: String, private val issue: XdIssue): Function0<Any?> {

  override operator fun invoke(): Any? = "Handle time event [${event}] called for deleted issue [${issue.idReadable}], skipping"
}
