// Stand-in for the host product's local jobs: thread pools that run jobs later, as a given user.
package jetbrains.youtrack.core.job

import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import mu.KLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

abstract class LocalJob(private val jobName: String? = null, val asUser: XdUser? = null) {
    abstract fun execute()

    override fun toString() = jobName ?: javaClass.simpleName
}

class JobDelay private constructor(val timeMillis: Long) {
    val delayMillis: Long get() = maxOf(0, timeMillis - System.currentTimeMillis())

    companion object {
        fun onTime(timeMillis: Long) = JobDelay(timeMillis)
    }
}

data class JobExclusionGroup(val name: String)

abstract class AbstractJobThreadPool(val name: String, maxPoolSize: IntParameter) {
    private val counter = AtomicInteger()
    val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(maxPoolSize.get()) { task ->
        Thread(task, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    }
}

abstract class AbstractLocalJobProcessor<J : LocalJob>(private val threadPool: AbstractJobThreadPool) {
    companion object : KLogging()

    private val pending = ConcurrentHashMap<JobExclusionGroup, ScheduledFuture<*>>()

    private fun run(job: J) = try {
        principalManager.runAs(job.asUser) { job.execute() }
    } catch (t: Throwable) {
        logger.error(t) { "Job $job failed" }
    }

    fun submit(job: J): J {
        threadPool.executor.execute { run(job) }
        return job
    }

    /** Runs the job after the delay */
    fun submitDelayed(job: J, delayMillis: Long): J {
        threadPool.executor.schedule({ run(job) }, delayMillis, TimeUnit.MILLISECONDS)
        return job
    }

    /** Runs the job at the given time; a job of the same group waiting to run is dropped */
    fun submitDelayedExclusively(job: J, delay: JobDelay, group: JobExclusionGroup): J {
        pending.compute(group) { _, previous ->
            previous?.cancel(false)
            threadPool.executor.schedule({ run(job) }, delay.delayMillis, TimeUnit.MILLISECONDS)
        }
        return job
    }
}
