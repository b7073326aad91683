/*
 * Callback that receives the name of each executed stateless rule.
 */
package jetbrains.youtrack.workflow.ext

interface StatelessRuleExecutionListener {
    fun ruleHasExecuted(ruleName: String)
}
