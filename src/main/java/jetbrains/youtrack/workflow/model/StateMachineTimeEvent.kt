package jetbrains.youtrack.workflow.model

/**
 * Event of a timed transition: fires [period] milliseconds after the state machine enters the state.
 * Its name is its string form, `<state machine>:<state field>:<state>:<period>`, each name quoted.
 */
class StateMachineTimeEvent(
    val stateMachineName: String,
    val stateFieldName: String,
    val stateName: String,
    val period: Long
) : TimeEvent(listOf(quote(stateMachineName), quote(stateFieldName), quote(stateName), period.toString()).joinToString(SEPARATOR)) {
    companion object {
        private fun unquote(s: String) = s.replace(QUOTE, SEPARATOR)

        fun fromString(s: String): StateMachineTimeEvent {
            val parts = s.split(SEPARATOR)
            require(parts.size == 4) { "Not a state machine time event: $s" }
            return StateMachineTimeEvent(unquote(parts[0]), unquote(parts[1]), unquote(parts[2]), parts[3].toLong())
        }
    }
}
