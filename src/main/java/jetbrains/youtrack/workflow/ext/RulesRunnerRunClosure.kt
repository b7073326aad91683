/*
 * Supplies a fixed message for a run during a read-only transaction.
 */
package jetbrains.youtrack.workflow.ext

internal object RulesRunnerRunClosure :
    () -> String {
    override fun invoke(): String {
        return "RulesRunner called during a read-only transaction execution. Returning"
    }
}
