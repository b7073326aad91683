/*
 * Maps a plugin record to the Workflow REST entity by wrapping the plugin's underlying database
 * entity.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.gaprest.db.XodusDatabase

internal object WorkflowsResourceFilterAllClosure : (XdPlugin) -> Workflow {
    override fun invoke(it: XdPlugin): Workflow = XodusDatabase.wrap(Workflow::class.java, it.entity)
}
