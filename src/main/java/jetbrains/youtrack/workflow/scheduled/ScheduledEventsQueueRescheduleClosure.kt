/*
 * Schedules processing of a scheduled event, taking the first one in the order set by
 * ScheduledEventsQueueRescheduleClosure1x1 and submitting a delayed runner job to the queue's job
 * processor.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.core.job.JobDelay
import jetbrains.youtrack.core.job.JobExclusionGroup
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.sortedBy

internal class ScheduledEventsQueueRescheduleClosure(private val queue: ScheduledEventsQueue): Function1<TransientStoreSession, LocalJob?> {

  /**
   * Returns null and submits nothing when no scheduled event exists. Otherwise it logs at debug
   * level and returns the job that submitDelayedExclusively gives back. That job is delayed until
   * the chosen event's time and placed in the "workflow-scheduled-events" exclusion group.
   */
  override operator fun invoke(it: TransientStoreSession): LocalJob? = XdScheduledEvent.all().sortedBy(ScheduledEventsQueueRescheduleClosure1x1).firstOrNull()?.let { ScheduledEventsQueue.logger.debug(ScheduledEventsQueueRescheduleClosure1x2x1(it, queue)); queue.jobProcessor.submitDelayedExclusively(queue.RunnerJob(transactional { session -> ScheduledEventsQueueRescheduleJobClosure1x2x1(session) }), JobDelay.onTime(it.time), JobExclusionGroup("workflow-scheduled-events")) }
}
