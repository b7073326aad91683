/*
 * When invoked, builds a log message saying that a script's error for an entity, reported without
 * a line number, reverted the listed scripts' changes.
 */
package jetbrains.youtrack.workflow.model

internal class RuleLogCancelledRulesClosure2(val imposterScript: String,
                                             val ex: RuntimeException,
                                             val entityStr: String,
                                             val executedInTransactionRules: String) : () -> String {
    override fun invoke() = "Script \'$imposterScript\' threw an error '${ex.message}' for $entityStr which " +
            "reverted the following script changes:\n$executedInTransactionRules"
}
