/*
 * Exposes an issue's comment list to workflow scripts as a read-only property. The resolver it
 * builds reads comments the current user can read, sorted by creation time. It reports the
 * property as changed when the transaction edited comments in a relevant way or added links.
 * Removed comments are those unlinked in the transaction, plus comments flagged deleted in it. A
 * relevant edit is one the comment changes analyzer reports for the logged-in user. All change
 * queries rely on the current thread's transient session.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.ScriptingSequence
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.filterReadAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolverAdapter
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getOldValue
import kotlinx.dnq.util.getRemovedLinks
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class IssueCommentsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

    /**
     * The analyzer bean is fetched from the ServiceLocator on every access rather than stored in a
     * field, and the cast fails if the bean has another type.
     */
    private val changesAnalyzer: IssueCommentTransactionChangesAnalyzer get() = ServiceLocator.getBean("issueCommentTransactionChangesAnalyzer") as IssueCommentTransactionChangesAnalyzer

    override val typeName: String get() = XdIssue.entityType

    override val propertyName: String get() = XdIssue::comments.getDBName()

    override fun create(iterableWrapperFactory: IterableWrapperFactory, project: XdProject?, entityMetaData: EntityMetaData, propertyName: String): PropertyValueResolver {
        // Throws if the metadata has no association end for this property name.
        val assocMetaData = entityMetaData.getAssociationEndMetaData(propertyName)!!
        val resolver = ReferencePropertyValueResolver(iterableWrapperFactory, project, assocMetaData, null)
        return object : ReferencePropertyValueResolverAdapter<XdIssue, Iterable<*>>(resolver) {
            override fun isChanged(xdEntity: XdIssue): Boolean {
                // Needs an open thread session, so this only works inside a transaction.
                val threadSession = transientEntityStore.threadSession!!
                // Cheap pre-check: if no comment entity was touched in this transaction, the
                // per-comment scan below is skipped.
                val transactionContainsEditedComments = threadSession.transientChangesTracker.affectedEntityTypes
                        .contains(XdIssueComment.entityType)

                // Precedence groups this as (touched comments and at least one comment with
                // relevant changes) or any added links. Added links alone are enough to report a
                // change.
                return transactionContainsEditedComments &&
                        !xdEntity.comments.asSequence().filter {
                            changesAnalyzer.hasRelevantChanges(it, loggedInUser)
                        }.none() ||
                        getAddedLinks(xdEntity).isNotEmpty()
            }

            override fun get(xdEntity: XdIssue): Iterable<*> {
                // Sorting by the created timestamp gives scripts the comments oldest first,
                // whatever order the link returns.
                return wrapImmutableIterable(xdEntity.comments.asIterable()
                        .filterReadAccessible()
                        .sortedBy({
                            it.created
                        }))
            }

            // Comments unlinked from the issue that were not deleted before, plus comments deleted in this transaction
            override fun getRemovedLinks(xdEntity: XdIssue): ScriptingSequence {
                // Materialised to a list so it can be concatenated with the deleted-in-transaction
                // sequence below.
                val filtered = xdEntity.getRemovedLinks(XdIssue::comments).toList()
                        .filter {
                            // A missing old value of the deleted flag counts as not deleted, so
                            // such unlinked comments are kept.
                            !(it.getOldValue(XdIssueComment::deleted) ?: false)
                        }

                return wrapImmutableIterable(filtered +
                            xdEntity.comments.asSequence().filter { it.deleted && it.hasChanges(XdIssueComment::deleted) }
                                    .asIterable())
            }
        }
    }
}
