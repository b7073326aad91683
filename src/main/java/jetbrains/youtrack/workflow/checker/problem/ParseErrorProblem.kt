/*
 * Wraps a parse exception as a global problem whose message also serves as its key.
 */
package jetbrains.youtrack.workflow.checker.problem

class ParseErrorProblem(val e: Exception) : ValidationProblem() {
    override val message: String get() = e.message ?: "Unspecified parse error"

    override val global: Boolean get() = true

    override val problemKey: String get() = message
}
