/*
 * Untyped get and set of a workflow's base64Content; set requires a String value, or its cast
 * throws.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure11 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).base64Content
    }

    operator fun set(receiver: Any?, value: Any?) {
        (receiver as Workflow).base64Content = value as String
    }
}
