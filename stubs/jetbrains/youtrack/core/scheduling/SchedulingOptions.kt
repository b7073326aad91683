// Stand-in for the host product's limits on how often scheduled jobs may run; none on a self-hosted server.
package jetbrains.youtrack.core.scheduling

object SchedulingOptions {
    val minIntervalBetweenScheduledJobsForHostedYouTrack: Long get() = java.lang.Long.getLong("jetbrains.youtrack.scheduledJobs.minInterval", 0L)

    fun isNextCronJobAllowed(lastRunStart: Long?, minInterval: Long): Boolean =
        lastRunStart == null || System.currentTimeMillis() - lastRunStart >= minInterval
}
