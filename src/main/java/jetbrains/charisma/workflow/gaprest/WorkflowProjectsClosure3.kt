/*
 * Reports whether a value may be updated; a null or non-Project value makes the cast throw.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project

internal object WorkflowProjectsClosure3 : (Workflow, Any?) -> Boolean {
    override operator fun invoke(workflow: Workflow, value: Any?): Boolean {
        return (value as Project).canUpdate()
    }
}
