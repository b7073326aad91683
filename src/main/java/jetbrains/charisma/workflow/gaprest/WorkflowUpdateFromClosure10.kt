/*
 * Untyped read-only access to a workflow's resetApiVersion, with no setter offered.
 */
package jetbrains.charisma.workflow.gaprest

internal object WorkflowUpdateFromClosure10 {
    operator fun get(receiver: Any?): Any? {
        return (receiver as Workflow).resetApiVersion
    }
}
