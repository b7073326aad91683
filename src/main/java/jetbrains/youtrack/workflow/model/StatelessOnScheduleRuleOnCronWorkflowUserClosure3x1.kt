/*
 * Session callback that ignores its transaction argument and returns the workflow user given by
 * XdWorkflowUser.get().
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

internal object StatelessOnScheduleRuleOnCronWorkflowUserClosure3x1: (TransientStoreSession) -> XdWorkflowUser {
    override fun invoke(txn: TransientStoreSession): XdWorkflowUser = XdWorkflowUser.get()
}
