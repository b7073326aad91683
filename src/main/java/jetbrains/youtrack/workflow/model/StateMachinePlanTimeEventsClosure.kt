/*
 * Builds, on call, a log message announcing time-event planning for a given state.
 */
package jetbrains.youtrack.workflow.model

internal class StateMachinePlanTimeEventsClosure constructor(private val simpleState: SimpleState) : Function0<String> {
    override fun invoke(): String {
        return "Plan time events for state [$simpleState]"
    }

}
