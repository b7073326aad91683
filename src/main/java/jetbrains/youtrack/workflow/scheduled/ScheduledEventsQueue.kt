/*
 * Keeps a persistent queue of time events, one record per issue and event name, and fires the ones
 * that are due from a background job. add and clearEvent find the stored record through findEvent:
 * add moves an existing record to the new time or creates one, and clearEvent deletes it.
 * RunnerJob.execute loads up to MAX_EVENTS_ONE_HANDLE events due before now plus eps, earliest
 * first. It handles them in batches of BAG_SIZE, one transaction per batch, passing each event to
 * run and then deleting it. If nothing was due but events are still stored, it calls reschedule.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.model.Event
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.take
import kotlinx.dnq.query.toList
import mu.KLogging
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@LocalScoped
@Service
open class ScheduledEventsQueue {
    companion object : KLogging() {
        /**
         * Tolerance in milliseconds: an event whose time falls within this much after now is
         * treated as already due. Subclasses can change it through eps.
         */
        private const val EPS = 1000L
        /**
         * Cap on the events loaded per job run; later runs pick up the rest.
         */
        internal const val MAX_EVENTS_ONE_HANDLE = 1000
        /**
         * Batch size, so that each transaction covers at most this many events.
         */
        private const val BAG_SIZE = 100
    }

    @Autowired
    lateinit var jobProcessor: WorkflowEventJobProcessor

    fun run(issue: XdIssue, receiverType: String, event: String) {
        // A removed issue only produces a warning, but RunnerJob still deletes the event
        // afterwards.
        if (issue.isRemoved) {
            logger.warn(ScheduledEventsQueueRunClosure(event, issue))
        } else {
            logger.debug(ScheduledEventsQueueRunClosure2(event, issue))

            timeEventReceivers.handle(issue, receiverType, event)
        }
    }

    /**
     * Does nothing if no event with this name is stored for the issue.
     */
    fun clearEvent(issue: XdIssue, event: Event) {
        val xdEvent = findEvent(issue, event.name)
        if (xdEvent != null) {
            logger.debug { "Clear event [${event.name}] because it's no longer needed" }
            xdEvent.delete()
        }
    }

    fun add(issue: XdIssue, receiverType: String, time: Long, event: Event): XdScheduledEvent {
        val eventString = event.name
        val existing = findEvent(issue, eventString)
        return onEventAdded(issue, receiverType, time, eventString, existing)
    }

    private fun findEvent(issue: XdIssue, eventString: String) = transactional {
        XdScheduledEvent.filter { (it.issue eq issue) and (it.event eq eventString) }.firstOrNull()
    }

    /**
     * For an existing record only time is overwritten and receiverType stays as it was. For
     * example, a record at T1 re-added at T2 is the same record, now set to T2.
     */
    protected open fun onEventAdded(issue: XdIssue, receiverType: String, time: Long, event: String, existingEvent: XdScheduledEvent?): XdScheduledEvent {
        return if (existingEvent != null) {
            existingEvent.time = time
            existingEvent
        } else {
            logger.debug { "Add new schedule event [$event] at [${getReadableDate(time)}] for issue [${issue.idReadable}]" }

            XdScheduledEvent.new(issue, receiverType, time, event)
        }
    }

    fun reschedule() {
        transactional { ScheduledEventsQueueRescheduleClosure(this).invoke(it) }
    }

    internal fun getReadableDate(time: Long): String {
        // Uses the JVM default time zone. The text appears only in log messages.
        return DateTimeFormat.longDateTime().print(DateTime(time, DateTimeZone.getDefault()))
    }
    
    protected open val eps: Long
        get() = EPS

    inner class RunnerJob(asUser: XdUser) : LocalJob(asUser = asUser) {
        override fun execute() {
            val events = getEvents()

            logger.debug { "Stated Scheduled Events job" }

            var processedSomeEvents = false

            // Step equals size and partial windows are kept, so 250 events run as batches of 100,
            // 100 and 50.
            events.windowed(BAG_SIZE, BAG_SIZE, true) {
                processedSomeEvents = true
                transactional { _ ->
                    it.forEach {
                        try {
                            run(it.issue, it.receiverType, it.event)
                        } catch (e: Exception) {
                            logger.error(e) { "Error while handling time event" }
                        }
                        // Runs after the catch as well, so an event whose handling threw is
                        // removed and never retried.
                        it.delete()
                    }
                }
            }

            // The queue is rescheduled only when nothing was due but events remain. An empty queue
            // leads to no further action.
            if (!processedSomeEvents && !XdScheduledEvent.all().isEmpty) {
                logger.debug("No events were processed during job run. Rescheduling manually")
                reschedule();
            }
        }

        private fun getEvents(): Iterable<XdScheduledEvent> {
            return transactional {
                // events due now or within eps from now
                val threshold = System.currentTimeMillis() + eps
                XdScheduledEvent
                    .filter { (it.time lt threshold) }
                    .sortedBy(XdScheduledEvent::time)
                    .take(MAX_EVENTS_ONE_HANDLE)
                    .toList()
            }
        }
    }
}
