/*
 * Refreshes the rule, then handles Event.CRON for each issue that the refreshed rule finds. A
 * LogicException on an issue is logged and the issue's changes are reverted.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.revert
import jetbrains.youtrack.scripts.model.scriptingObjectRefresher

import org.graalvm.polyglot.PolyglotException

internal class StatelessOnScheduleRuleOnCronClosure3x1x1x1(private val rule: StatelessOnScheduleRule, private val ruleStarted: Long) : () -> Unit {
    override fun invoke() {
        val refreshedRule = scriptingObjectRefresher.refresh(rule) as StatelessOnScheduleRule
        rule.applyForEachInNewTx(refreshedRule.findIssues(), refreshedRule) { issue ->
            val context = ScheduledEventContext(issue, refreshedRule, ruleStarted)
            try {
                rule.handle(Event.CRON, context)
                // Iterable changes are applied only when handle completes without throwing.
                context.applyIterableChanges()
                true
            } catch (ex: LogicException) {
                rule.logger.error("Failed to execute action for issue ${issue.idReadable}", ex)
                revert()
                // Returning false makes applyForEachInNewTx skip later issues; any other
                // LogicException returns true and processing continues.
                if (ex.cause?.let { it as? PolyglotException }?.message =="Context execution was cancelled.") {
                    rule.logger.warn("Rule execution for other issues will be skipped")
                    false
                } else true
            }
        }
    }
}
