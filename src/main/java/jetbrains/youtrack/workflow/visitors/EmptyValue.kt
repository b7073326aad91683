/*
 * Holds the two JavaScript empty values, each with the literal text that error messages show.
 */
package jetbrains.youtrack.workflow.visitors

enum class EmptyValue(val value: String) {
    NULL("null"),
    UNDEFINED("undefined")
}
