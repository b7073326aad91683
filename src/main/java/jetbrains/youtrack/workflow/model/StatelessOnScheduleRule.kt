/*
 * Runs a workflow rule on a cron schedule through Quartz. start registers a job and a cron
 * trigger, and each firing reaches onCron. onCron skips the run while stopped or too soon after
 * lastRunStart; otherwise it runs as the workflow user inside a transaction. findIssues collects
 * issues from the rule's valid, enabled attached projects through issuesProvider, which
 * withIssuesProvider must set once before the rule fires. applyForEachInNewTx walks those issues
 * in number order and gives each one a new transaction, and the stopped flag set by stop is
 * checked before each issue.
 */
package jetbrains.youtrack.workflow.model

import java.text.ParseException

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.api.workflow.exceptions.WorkflowException
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.scheduling.SchedulingOptions
import jetbrains.youtrack.persistent.issueUpdateBySystemUserEnabled
import jetbrains.youtrack.scheduling.QuartzDelegatingJob
import jetbrains.youtrack.scripts.checker.isEnabled
import jetbrains.youtrack.scripts.checker.isValid
import jetbrains.youtrack.scripts.persistent.getAttachedActiveProjects
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.sandbox.Logger
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.workflow.ext.statelessOnScheduleRulesListener
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser
import jetbrains.youtrack.workflow.scheduled.CronTriggerFactory
import jetbrains.youtrack.workflow.scheduled.WorkflowScheduledJobProcessor
import jetbrains.youtrack.workflow.scheduled.WorkflowScheduledRuleJob
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistent.systemApplyEventMarker
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.youtrack.core.persistent.persistentEntityStore
import jetbrains.youtrack.scheduling.quartzScheduler
import jetbrains.youtrack.core.security.principalManager

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.iterator
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.unionEach

import org.quartz.exceptions.SchedulerException

class StatelessOnScheduleRule(name: String, event: Event) :
    StatelessRule(name, event) {
    /**
     * When true, onCron runs the work under systemApplyEventMarker; when false, it passes null in
     * that slot.
     */
    var silent: Boolean = false
    /**
     * When true, onCron passes issueUpdateBySystemUserEnabled to runWith; when false, it passes
     * null.
     */
    var modifyUpdatedProperties: Boolean = false

    override val shortTypeName = "on-schedule"

    /**
     * Must be assigned before start, because start reads it to build the trigger.
     */
    lateinit var cronExp: String

    /**
     * Looked up from the ServiceLocator on every access rather than stored.
     */
    private val jobProcessor get() = ServiceLocator.getBean("workflowScheduledJobProcessor") as WorkflowScheduledJobProcessor
    private val cronTriggerFactory get() = ServiceLocator.getBean("cronTriggerFactory") as CronTriggerFactory

    private lateinit var issuesProvider: IssuesProvider

    /**
     * Start time of the last scheduled or executed run, which isNextRunAllowed compares against
     * the minimum interval; it stays null until start succeeds or onCron runs.
     */
    private var lastRunStart: Long? = null

    /**
     * Volatile, so a stop on one thread is seen by an issue loop running on another thread.
     */
    @Volatile
    private var stopped = false

    companion object {
        var QUARTZ_GROUP_NAME = "workflow"
    }

    internal fun findIssues(): XdQuery<XdIssue> {
        // The union of all project queries then has drafts and deleted issues excluded.
        return permissions.excludeDraftsAndDeleted(unionEach(getAttachedActiveProjects(xdPluginEntry)
                .filter { isValid(it) }
                .filter { isEnabled(it) }, XdIssue) { project ->
            val context = SearchExecutionContext(this, project)
            try {
                // The context is set only while this project's query is built and is removed in
                // finally, so it never carries over to the next project.
                scriptingContextHolder.set(context)
                issuesProvider.getIssuesQuery(project)
            } catch (e: Throwable) {
                throw wrapRuntimeException(Rule.handleException(e), context)
            } finally {
                scriptingContextHolder.remove()
            }
        })
    }

    private fun isNextRunAllowed(): Boolean {
        return !stopped
                && SchedulingOptions.isNextCronJobAllowed(lastRunStart, SchedulingOptions.minIntervalBetweenScheduledJobsForHostedYouTrack)
    }

    /**
     * Combines the store location with fqName, so the same rule in a different store gets a
     * different name.
     */
    val jobName: String get() = persistentEntityStore.getLocation() + ":" + fqName

    fun start() {
        try {
            val job = jobProcessor.let { processor ->
                QuartzDelegatingJob.withLocalJobProcessor(processor,
                    WorkflowScheduledRuleJob(this, jobName))
                    .withIdentity(QUARTZ_GROUP_NAME + jobName)
                    .build()
            }
            val trigger = cronTriggerFactory.createTrigger(
                name, jobName, QUARTZ_GROUP_NAME, cronExp, xdApplicationMetaData.timezone.toTimeZone())
            // The Quartz job key is the group name plus jobName; stop deletes the job by that same
            // key.
            quartzScheduler.scheduleJob(job, trigger)
            // Setting lastRunStart here counts the interval from scheduling, so a firing too soon
            // after start can be skipped.
            lastRunStart = systemTimeService.now
        } catch (e: ParseException) {
            // A malformed cron expression is only logged, and start does not rethrow.
            createLogger().error("Malformed cron expression $cronExp in stateless schedule workflow rule $jobName. Job was not scheduled.")
        } catch (e: SchedulerException) {
            createLogger().error("Cron job for rule $jobName with cron $cronExp can't be scheduled.")
        }
    }

    fun stop() {
        // The flag is set before the job is deleted, so a run already in progress stops taking new
        // issues.
        stopped = true

        try {
            quartzScheduler.deleteJob(QUARTZ_GROUP_NAME + jobName)
            contextPool.close()
            logger.debug("Rule job [$jobName] in group $QUARTZ_GROUP_NAME was successfully deleted")
        } catch (e: SchedulerException) {
            throw RuntimeException(e)
        }
    }

    internal fun onCron() {
        if (!isNextRunAllowed()) {
            return
        }

        val ruleStarted = systemTimeService.now
        // Recorded before any work is done, so the next allowed run is measured from this run's
        // start.
        lastRunStart = ruleStarted

        try {
            runWith(
                if (silent) systemApplyEventMarker else null,
                if (modifyUpdatedProperties) issueUpdateBySystemUserEnabled else null
            ) {
                // The workflow user is loaded in its own transaction before it is set as the
                // principal.
                val workflowUser: XdWorkflowUser = transactional(block = StatelessOnScheduleRuleOnCronWorkflowUserClosure3x1)
                // the rule runs on behalf of the workflow user
                try {
                    principalManager.setTemporaryServerPrincipal(workflowUser)
                    transactional(block = StatelessOnScheduleRuleOnCronClosure3x1x1(this, ruleStarted))
                    Unit
                } finally {
                    principalManager.unsetTemporaryServerPrincipal()
                }
            }
        } finally {
            // Runs in finally, so the listener hears of failed runs too, but not of runs skipped
            // by the early return.
            statelessOnScheduleRulesListener.ruleHasExecuted(name)
        }
    }

    internal fun applyForEachInNewTx(query: XdQuery<XdIssue>, rule: StatelessOnScheduleRule, unit: (XdIssue) -> Boolean) {
        var continueInvocation = true
        // Once unit returns false, continueInvocation stays false and every remaining issue is
        // passed over without work.
        for (issue in query.sortedBy(XdIssue::numberInProject)) {
            if (!stopped && continueInvocation) {
                try {
                    // A new transaction for each issue keeps one issue's failure from rolling back
                    // changes to the others.
                    DnqUtils.getTransientStore().transactional(isNew = true) {
                        val issueInvocation = unit(issue)
                        continueInvocation = continueInvocation && issueInvocation
                    }
                } catch (ex: Exception) {
                    // A failure is logged to both the rule's log and the server log, and the loop
                    // moves on to the next issue.
                    val failedBy = if (ex is WorkflowException) " due to an error in the subsequent rule '${ex.ruleFullName}'" else ""
                    val message = "Failed processing ${issue.entity.type} ${issue.idReadable}$failedBy:\n${ex.message}"
                    rule.withLogging {
                        rule.logger.error(message)
                        true
                    }
                    logger.error(message, ex)
                }
            }
        }
    }

    fun withIssuesProvider(issuesProvider: IssuesProvider) {
        // A second call throws, so the provider can be set only once.
        if (this::issuesProvider.isInitialized)
            throw IllegalStateException("issueProvider already initialized")
        this.issuesProvider = issuesProvider
    }

    private fun createLogger() = Logger(fqName, StatelessOnScheduleRule::class.java)
}
