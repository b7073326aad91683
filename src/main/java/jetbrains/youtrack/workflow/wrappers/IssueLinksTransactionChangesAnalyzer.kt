/*
 * Handles issue updates that delete an issue or turn a draft into a submitted issue, and reports
 * its linked issues as affected. isApplicableTo compares current and old values to find those
 * updates. getAffectedEntities then collects the links.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.charisma.links.getAllLinkedIssues
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.toSet
import kotlinx.dnq.util.getOldValue
import org.springframework.stereotype.Service

/**
 * Registered as a Spring service bean.
 */
@Service
class IssueLinksTransactionChangesAnalyzer : TransactionChangesAnalyzer {
    // Applies to issues that were just deleted or just submitted from a draft
    override fun isApplicableTo(change: TransientEntityChange): Boolean =
            change.changeType == EntityChangeType.UPDATE &&
                    change.transientEntity.type == XdIssue.entityType &&
                    change.transientEntity.toXd<XdIssue>().let {
                        (it.deleted && it.getOldValue(XdIssue::deleted) != true) ||
                                (it.draftOwner == null && it.getOldValue(XdIssue::draftOwner) != null)
                    }

    /**
     * Converting to a Set turns an issue reached through several links into a single entry.
     */
    override fun getAffectedEntities(change: TransientEntityChange): Set<XdIssue> =
        (change.transientEntity.toXd<XdIssue>()).getAllLinkedIssues().toSet()
}
