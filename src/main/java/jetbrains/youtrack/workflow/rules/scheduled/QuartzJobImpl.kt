/*
 * Quartz job that runs a stateless on-schedule rule. It reads the rule and an executor from the
 * job's data map, then hands rule.onCron to that executor. On the scheduler's own dispatcher
 * thread, a LocalQuartzExecutor runs the rule in place instead of queuing it.
 */
package jetbrains.youtrack.workflow.rules.scheduled

import java.util.concurrent.Executor

import jetbrains.youtrack.scheduling.LocalQuartzExecutor
import jetbrains.youtrack.scheduling.quartzJobProcessor
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

import mu.KLogging

import org.quartz.Job
import org.quartz.JobExecutionContext
import org.quartz.JobKey

class QuartzJobImpl : Job {
    override fun execute(context: JobExecutionContext) {
        val jobDetail = context.jobDetail
        // The data map must carry both entries under the rule's parameter keys; a missing or
        // mistyped entry fails the cast here.
        val dataMap = jobDetail.jobDataMap!!
        val rule = dataMap[StatelessOnScheduleRule.RULE_PARAM] as StatelessOnScheduleRule
        val executor = dataMap[StatelessOnScheduleRule.EXECUTOR_PARAM] as Executor
        logger.debug("Quartz job added rule job [${jobDetail.key}] to executor")
        // Running in place on the dispatcher thread avoids submitting work back to the thread that
        // is already dispatching.
        if (executor is LocalQuartzExecutor && quartzJobProcessor.isDispatcherThread) {
            executor.executeInPlace { executeExceptionSafe(rule, jobDetail.key) }
        } else {
            executor.execute { executeExceptionSafe(rule, jobDetail.key) }
        }
    }

    /**
     * Catches every Throwable and logs it with the job key, so a failing rule never propagates
     * into Quartz or the executor.
     */
    private fun executeExceptionSafe(rule: StatelessOnScheduleRule, key: JobKey) {
        try {
            rule.onCron()
        } catch (t: Throwable) {
            logger.error("Job $key threw an unhandled Exception: ", t)
        }
    }

    companion object : KLogging()
}
