// Stand-in for the host product's record of who last changed an issue: a saved change of an issue sets its `updated`
// and `updatedBy` to the acting user; the system users (the workflow user) only where a change is marked so.
package jetbrains.youtrack.host

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.youtrack.api.application.currentApplyEventMarkers
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.issueUpdateBySystemUserEnabled
import kotlinx.dnq.toXd

object IssueUpdates : TransientStoreSessionListener {
    private val stamps = setOf("updated", "updatedBy")

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        val user = loggedInUserOrNull ?: return
        if (user is XdSuperUser && issueUpdateBySystemUserEnabled !in currentApplyEventMarkers) return
        session.transientChangesTracker.changesDescription.filter {
            it.changeType == EntityChangeType.UPDATE && it.transientEntity.type == XdIssue.entityType &&
                (it.changedProperties.orEmpty() + it.changedLinksDetailed.orEmpty().keys - stamps).isNotEmpty()
        }.forEach { change ->
            change.transientEntity.toXd<XdIssue>().apply {
                updated = System.currentTimeMillis()
                updatedBy = user
            }
        }
    }
}
