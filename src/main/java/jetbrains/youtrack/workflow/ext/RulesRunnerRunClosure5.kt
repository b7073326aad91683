/*
 * Supplies a fixed message about side effects in stateless rules.
 */
package jetbrains.youtrack.workflow.ext

internal object RulesRunnerRunClosure5 : () -> String {
    override fun invoke(): String {
        return "There were side effects in workflow stateless rules, process again."
    }
}
