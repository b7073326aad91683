/*
 * Untyped get and set of a workflow's autoAttach flag; set requires a Boolean, so null fails the
 * cast.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure5 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).autoAttach
    }

    operator fun set(receiver: Any?, value: Any?) {
        (receiver as Workflow).autoAttach = value as Boolean
    }
}
