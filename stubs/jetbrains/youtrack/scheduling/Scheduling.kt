// Stand-in for the host product's Quartz scheduling on Knowm Sundial: jobs that hand a local job to a processor
// when their cron trigger fires.
package jetbrains.youtrack.scheduling

import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import org.quartz.builders.JobBuilder
import org.quartz.core.JobExecutionContext
import org.quartz.core.Scheduler
import org.quartz.core.SchedulerFactory
import org.quartz.jobs.Job
import org.quartz.jobs.JobDataMap

/** A job that makes a fresh copy of itself for each run */
interface JobPrototype<T : LocalJob> {
    fun createNew(): T
}

/** The Quartz job of a local job: each firing submits a new copy of the local job to its processor */
class QuartzDelegatingJob : Job {
    companion object {
        private const val PROCESSOR = "processor"
        private const val PROTOTYPE = "prototype"

        fun <J : LocalJob> withLocalJobProcessor(processor: AbstractLocalJobProcessor<in J>, prototype: JobPrototype<out J>): JobBuilder =
            JobBuilder.newJobBuilder(QuartzDelegatingJob::class.java).isConcurrencyAllowed(false)
                .usingJobData(JobDataMap().apply { put(PROCESSOR, processor); put(PROTOTYPE, prototype) })
    }

    @Suppress("UNCHECKED_CAST")
    override fun execute(context: JobExecutionContext) {
        val data = context.jobDetail.jobDataMap
        (data[PROCESSOR] as AbstractLocalJobProcessor<LocalJob>).submit((data[PROTOTYPE] as JobPrototype<*>).createNew())
    }
}

val quartzScheduler: Scheduler by lazy { SchedulerFactory().getScheduler(2).apply { start() } }
