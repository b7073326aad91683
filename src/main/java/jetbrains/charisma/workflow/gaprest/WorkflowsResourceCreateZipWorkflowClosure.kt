/*
 * Keeps only Workflow entities whose canAccess check passes; any other DatabaseEntity is rejected.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.gaprest.db.DatabaseEntity

internal object WorkflowsResourceCreateZipWorkflowClosure : (DatabaseEntity) -> Boolean {
    override fun invoke(it: DatabaseEntity): Boolean = it is Workflow && it.canAccess()
}
