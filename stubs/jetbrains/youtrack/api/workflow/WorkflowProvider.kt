// Stand-in for the host product's hooks of the workflow module used when projects are made: the workflows a new
// project gets, and the names of bundled workflows.
package jetbrains.youtrack.api.workflow

import jetbrains.youtrack.core.persistent.issue.XdProject

interface WorkflowProvider {
    fun attachAutoAttachedWorkflows(project: XdProject)
    fun attachWorkflow(name: String, project: XdProject)
}

interface WorkflowNamesConverter {
    fun getFullOldName(newName: String): String?
    fun getFullNewName(newName: String): String
}
