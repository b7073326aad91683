/*
 * Narrows transaction changes to the issues that workflow rules should see. An issue counts when
 * its change type is relevant and one of two things holds. A reported issue needs relevant
 * property changes or added or removed links to non-draft, non-deleted issues. A draft needs
 * changes outside an extended ignore list. An issue that is a new draft in the current context
 * always counts.
 */
package jetbrains.youtrack.workflow.ext

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.plugin.getFieldsByType
import jetbrains.charisma.customfields.simple.common.getTextFieldType
import jetbrains.charisma.links.getAllAddedLinkedIssues
import jetbrains.charisma.links.getAllRemovedLinkedIssues
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.issue.excludeDraftsAndDeletedInMemory
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service
class IssueTransactionChangesAnalyzer : ProjectDocumentTransactionChangesAnalyzer<XdIssue>(XdIssue) {
    /**
     * Drafts also ignore description, currentSla and TIME_TRACKING, on top of the inherited
     * ignored names.
     */
    private val irrelevantDraftPropertyNames =
            irrelevantPropertyNames + "description" + "currentSla" + "TIME_TRACKING"


    override fun getAffectedEntities(change: TransientEntityChange): Set<XdIssue> {
        val xdIssue: XdIssue = change.transientEntity.toXd()
        val isIssueRelatedChange = relevantChangeTypes.contains(change.changeType)

        return if (isIssueRelatedChange && hasRelevantChanges(xdIssue)) setOf(xdIssue) else emptySet()
    }

    override fun hasRelevantChanges(entity: XdIssue): Boolean {
        // For drafts, the ignore list also includes the ids of all text custom fields in the
        // issue's project, so editing those fields does not trigger rules.
        return (if (entity.isReported) {
            super.hasRelevantChanges(entity) || excludeDraftsAndDeletedInMemory(entity.getAllAddedLinkedIssues()).any()
                    || excludeDraftsAndDeletedInMemory(entity.getAllRemovedLinkedIssues()).any()
        } else {
            // changes of text custom fields are ignored for drafts
            EntityOperations.hasChangesExcepting(entity.entity as TransientEntity, irrelevantDraftPropertyNames + getFieldsByType(entity.project, getTextFieldType()).toList().map { it.id })
        }) || isForceWorkflow(entity)
    }

    private fun isForceWorkflow(xdIssue: XdIssue) = ContextProvider.getContext().isNewDraft(xdIssue.entity)
}
