/*
 * Supplies a message that includes the MAX_ITER limit after iterations run out.
 */
package jetbrains.youtrack.workflow.ext

internal object RulesRunnerRunClosure6 : () -> String {
    override fun invoke(): String {
        return "Max iterations limits exceeded: $MAX_ITER"
    }
}
