/*
 * Untyped get and set access to a workflow's name; set casts its value to String and throws
 * otherwise.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).name
    }

    operator fun set(receiver: Any?, value: Any?) {
        (receiver as Workflow).name = value as String
    }
}
