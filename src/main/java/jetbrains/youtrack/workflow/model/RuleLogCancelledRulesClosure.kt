package jetbrains.youtrack.workflow.model

/**
 * Message for a script error at a known line that reverted the changes of the listed scripts.
 */
internal class RuleLogCancelledRulesClosure(val imposterScript: String,
                                            val ex: RuntimeException,
                                            val lineNumber: Int?,
                                            val entityStr: String,
                                            val executedInTransactionRules: String) : () -> String {
    /**
     * A null lineNumber prints as "null". The reverted rules follow on new lines.
     */
    override fun invoke() = "Script \'$imposterScript\' threw an error '${ex.message}' at line $lineNumber for $entityStr which " +
            "reverted the following script changes:\n$executedInTransactionRules"
}
