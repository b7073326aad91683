/*
 * Builds, on call, a log message reporting how many events were planned for a state.
 */
package jetbrains.youtrack.workflow.model

internal class StateMachinePlanTimeEventsClosure2 constructor(private val addedEvents: List<*>, private val simpleState: SimpleState) : Function0<String> {
    override fun invoke(): String {
        return "Planned ${addedEvents.size} events for state [$simpleState]"
    }

}
