/*
 * Untyped get and set of a workflow's title; set requires a String value, otherwise the cast
 * throws.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure7 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).title
    }

    operator fun set(receiver: Any?, value: Any?) {
        (receiver as Workflow).title = value as String
    }
}
