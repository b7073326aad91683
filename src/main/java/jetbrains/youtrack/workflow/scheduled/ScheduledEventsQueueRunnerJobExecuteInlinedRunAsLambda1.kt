/*
 * Handles a batch of due scheduled events in one transaction, passing each issue and event name to
 * the job's queue.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.legacy.transactional

internal class ScheduledEventsQueueRunnerJobExecuteInlinedRunAsLambda1(private val job: ScheduledEventsQueue.RunnerJob, private val events: Iterable<XdScheduledEvent>) : (List<XdScheduledEvent>) -> Unit {
    override fun invoke(scheduledEvents: List<XdScheduledEvent>) {
        transactional { _ ->
            for (se in scheduledEvents) {
                // A failure is only logged, so one bad event does not stop the rest of the batch.
                try {
                    job.queue.run(se.issue, se.event)
                } catch (e: Exception) {
                    ScheduledEventsQueue.logger.error(e) { "Error while handling time event" }
                }

                // Runs whether or not handling succeeded, so a failing event is dropped rather
                // than retried.
                se.delete()
            }
        }
    }
}
