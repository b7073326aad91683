/*
 * Fetches the workflow user within a store session, so it can be obtained through a transactional
 * call.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.workflow.persistence.XdWorkflowUser

class ScheduledEventsQueueRunnerJobExecuteInlinedTransactionalClosure : Function1<TransientStoreSession, XdWorkflowUser> {
  override fun invoke(session: TransientStoreSession): XdWorkflowUser {
    return XdWorkflowUser.get()
  }
}
