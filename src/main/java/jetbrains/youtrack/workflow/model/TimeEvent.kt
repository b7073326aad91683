/*
 * Event for time-based triggers; quote swaps each SEPARATOR for QUOTE, so "a:b" becomes "a$b".
 */
package jetbrains.youtrack.workflow.model

open class TimeEvent(event: String) : Event(event) {
    companion object {
        const val SEPARATOR = ":"
        const val QUOTE = "$"

        fun quote(s: String) = if (s.isEmpty()) s else s.replace(SEPARATOR, QUOTE)
    }
}
