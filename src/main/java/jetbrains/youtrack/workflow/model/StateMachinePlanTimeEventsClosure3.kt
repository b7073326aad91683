/*
 * Singleton supplier of a fixed log message about removing other time events.
 */
package jetbrains.youtrack.workflow.model

internal object StateMachinePlanTimeEventsClosure3 : Function0<String> {
    override fun invoke(): String {
        return "Removing other time events related to this issue and this state machine"
    }

}
