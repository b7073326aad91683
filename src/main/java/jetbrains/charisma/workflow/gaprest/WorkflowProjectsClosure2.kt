/*
 * Creates a WorkflowProjects for a workflow and name, turning the Kotlin entity class into its
 * Java class first.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import kotlin.reflect.KClass

internal object WorkflowProjectsClosure2 : (Workflow, String, KClass<out Project>) -> WorkflowProjects {
    override operator fun invoke(workflow: Workflow, name: String, entityType: KClass<out Project>) =
            WorkflowProjects(workflow, name, entityType.java)
}
