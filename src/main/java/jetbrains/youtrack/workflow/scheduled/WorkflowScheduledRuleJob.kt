/*
 * Wraps a stateless on-schedule rule as a named local job that runs the rule's onCron when
 * executed.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.scheduling.JobPrototype
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule

class WorkflowScheduledRuleJob(private val rule: StatelessOnScheduleRule, private val name: String): LocalJob(name), JobPrototype<WorkflowScheduledRuleJob> {

  /**
   * Each call returns a separate job instance sharing this rule and name.
   */
  override fun createNew(): WorkflowScheduledRuleJob = WorkflowScheduledRuleJob(rule = rule, name = name)

  override fun execute() {
    rule.onCron()
  }
}
