/*
 * A function object that ignores the store session it is given and returns whatever
 * XdWorkflowUser.get() yields.
 */
package jetbrains.youtrack.workflow.scheduled

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

internal object ScheduledEventsQueueRescheduleJobClosure1x2x1 : (TransientStoreSession) -> XdWorkflowUser {
    override fun invoke(session: TransientStoreSession): XdWorkflowUser {
        return XdWorkflowUser.get()
    }
}
