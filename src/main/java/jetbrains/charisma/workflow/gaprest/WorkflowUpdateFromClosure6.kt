/*
 * Untyped get and set of a workflow's restoreStatus; set accepts null as well as a Status, since
 * it casts to Status?.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure6 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).restoreStatus
    }

    operator fun set(receiver: Any?, value: Any?) {
        (receiver as Workflow).restoreStatus = value as Status?
    }
}
