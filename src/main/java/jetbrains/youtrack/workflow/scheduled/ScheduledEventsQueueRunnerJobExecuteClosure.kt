/*
 * Resolves the workflow user inside a store session, as a singleton closure that holds no state.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

internal object ScheduledEventsQueueRunnerJobExecuteClosure : (TransientStoreSession) -> XdWorkflowUser {
    override fun invoke(session: TransientStoreSession): XdWorkflowUser {
        return XdWorkflowUser.get()
    }
}
