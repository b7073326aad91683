/*
 * Handles a batch of scheduled events in one transaction by running each event against its issue
 * through the job's queue and then deleting it.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.teamsys.dnq.runtime.util.DnqUtils

internal class ScheduledEventsQueueRunnerJobExecuteInlinedRunAsLambda1(private val job: ScheduledEventsQueue.RunnerJob, private val events: Iterable<*>): Function1<List<XdScheduledEvent>, Unit> {
  override fun invoke(scheduledEvents: List<XdScheduledEvent>) {
    DnqUtils.getTransientStore().transactional {
      scheduledEvents.forEach { event ->
        try {
          job.queue.run(event.issue, event.event)
        }
        catch (e: Exception) {
          ScheduledEventsQueue.logger.error(e) { "Error while handling time event" }
        }
        // Deletion also follows a failed run, so a failing event is logged once and not retried.
        event.delete()
      }
    }
  }
}
