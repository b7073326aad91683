/*
 * Callback that hands a rule to a listener's removedRule, for use when notifying listeners.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.model.Rule

internal object LoadedRulesLocalLazyRuleContainerDestroyClosure2 : Function2<RuleListener, Rule, Unit> {
    override fun invoke(listener: RuleListener, rule: Rule) {
        listener.removedRule(rule)
    }
}
