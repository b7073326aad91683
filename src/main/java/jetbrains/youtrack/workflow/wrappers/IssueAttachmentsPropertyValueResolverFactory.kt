/*
 * Gives workflow scripts the attachments property of an issue. get returns the issue's attachments
 * sorted by creation time, wrapped so the collection cannot be changed. isChanged checks the
 * current transaction: the property counts as changed when attachment entities were touched and
 * the analyzer finds a relevant change for the logged-in user on one of this issue's attachments,
 * or when the adapter reports added links. The analyzer is looked up by bean name rather than
 * injected.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolverAdapter
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Service

@Service
class IssueAttachmentsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * The bean is fetched from ServiceLocator on every access. If the bean has a different type,
     * the cast throws ClassCastException.
     */
    private val changesAnalyzer: IssueAttachmentsTransactionChangesAnalyzer
        get() = ServiceLocator.getBean("issueAttachmentsTransactionChangesAnalyzer") as IssueAttachmentsTransactionChangesAnalyzer

    override val typeName: String get() = XdIssue.entityType
    /**
     * The name comes from the database mapping of XdIssue::attachments, so the registration
     * follows that mapping.
     */
    override val propertyName: String get() = XdIssue::attachments.getDBName()

    override fun create(iterableWrapperFactory: IterableWrapperFactory,
                        project: XdProject?,
                        entityMetaData: EntityMetaData,
                        propertyName: String): PropertyValueResolver {

        val associationEndMetaData = entityMetaData.getAssociationEndMetaData(propertyName)!!
        val resolver = ReferencePropertyValueResolver(iterableWrapperFactory, project, associationEndMetaData, null)
        return object : ReferencePropertyValueResolverAdapter<XdIssue, Iterable<*>>(resolver) {
            override fun get(xdEntity: XdIssue): Iterable<*> {
                // sortedBy is stable, so attachments with equal created values keep the order the
                // query returned them in.
                return wrapImmutableIterable(xdEntity.attachments.asIterable().sortedBy { it.created })
            }

            override fun isChanged(xdEntity: XdIssue): Boolean {
                // The !! needs an open session on the current thread. The check on affected entity
                // types skips the scan when no attachment entity changed in this transaction.
                val transactionContainsEditedAttachments =
                    transientEntityStore.threadSession!!.transientChangesTracker.affectedEntityTypes
                        .contains(XdIssueAttachment.entityType)
                // && binds tighter than ||, so added links alone make the result true. For
                // example, a transaction that only attaches a new file returns true through
                // getAddedLinks, even if the analyzer finds nothing.
                return transactionContainsEditedAttachments
                        && !xdEntity.attachments.asSequence()
                    .filter { changesAnalyzer.hasRelevantChanges(it, loggedInUser) }
                    .none()
                        || getAddedLinks(xdEntity).isNotEmpty()
            }}
    }
}
