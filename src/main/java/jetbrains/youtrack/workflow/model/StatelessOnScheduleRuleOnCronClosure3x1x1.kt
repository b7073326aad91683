/*
 * Runs one scheduled pass of a stateless on-schedule rule: if the rule's context pool can be
 * entered and its plugin entry is globally activated, the inner closure runs in the rule's context
 * and its duration is tracked; otherwise the pass is skipped with a warning.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.scripts.metrics.onScheduleFullScriptTelemetry
import jetbrains.youtrack.scripts.persistent.activatedGlobally

internal class StatelessOnScheduleRuleOnCronClosure3x1x1(
        private val rule: StatelessOnScheduleRule, private val ruleStarted: Long
) : (TransientStoreSession) -> Unit {
    override operator fun invoke(txn: TransientStoreSession) {
        if (rule.contextPool.canEnter() && rule.xdPluginEntry.activatedGlobally) {
            rule.runInContext(StatelessOnScheduleRuleOnCronClosure3x1x1x1(rule, ruleStarted))
            // Duration counts from the caller-supplied ruleStarted, so it includes any time before
            // this invoke as well as the run itself.
            onScheduleFullScriptTelemetry.track(
                    rule.fullName,
                    rule.shortTypeName,
                    systemTimeService.now - ruleStarted,
                    ruleStarted
            )
        } else {
            rule.logger.warn("context is not ready for ${rule.fqName}. Skip execution.")
        }
    }
}
