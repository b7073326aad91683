/*
 * Provides the resolver that workflows use for an article's attachments property; as a Spring
 * component it is matched by the article entity type and the attachments database property name.
 * It wraps a generic ReferencePropertyValueResolver and overrides two things. Reads return the
 * article's attachments, oldest first. Change checks look at what the current transaction touched.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.scripts.wrappers.SpecificPropertyValueResolverFactory
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolver
import jetbrains.youtrack.scripts.wrappers.ReferencePropertyValueResolverAdapter
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.getDBName
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ArticleAttachmentsPropertyValueResolverFactory : SpecificPropertyValueResolverFactory {

  @Autowired
  lateinit var changesAnalyzer: ArticleAttachmentsTransactionChangesAnalyzer

  override val typeName: String get() = XdArticle.entityType

  override val propertyName: String get() = XdArticle::attachments.getDBName()

  override fun create(
          iterableWrapperFactory: IterableWrapperFactory,
          project: XdProject?,
          entityMetaData: EntityMetaData,
          propertyName: String
  ): PropertyValueResolver {
    // The !! throws if entityMetaData has no association end named propertyName; the resolver is
    // then built with null as its last argument.
    val associationEndMetaData = entityMetaData.getAssociationEndMetaData(propertyName)!!
    val resolver = ReferencePropertyValueResolver(
            iterableWrapperFactory,
            project,
            associationEndMetaData,
            null
    )
    return object : ReferencePropertyValueResolverAdapter<XdArticle, Iterable<*>>(resolver) {
      override fun get(xdEntity: XdArticle): Iterable<*> {
        // Only XdArticleAttachment instances are kept and sorted ascending by created, so an
        // attachment created earlier comes before a later one; the list is wrapped as immutable.
        return wrapImmutableIterable(xdEntity.attachments.asIterable().filterIsInstance<XdArticleAttachment>().sortedBy { it.created })
      }

      override fun isChanged(xdEntity: XdArticle): Boolean {
        // This cheap type-level check comes first, so an article's attachments are scanned only
        // when the thread's transaction touched some attachment; threadSession!! requires an open
        // session on this thread.
        val transactionContainsEditedAttachments = transientEntityStore.threadSession!!.transientChangesTracker.affectedEntityTypes
                .contains(XdArticleAttachment.entityType)
        // Each attachment is judged by changesAnalyzer for the logged-in user, and any() stops at
        // the first relevant change.
        if (transactionContainsEditedAttachments && xdEntity.attachments.asSequence()
                        .filterIsInstance<XdArticleAttachment>()
                        .filter { changesAnalyzer.hasRelevantChanges(it, loggedInUser) }
                        .any()
        ) {
          return true
        }
        // With no relevant attachment edits, the article counts as changed only if getAddedLinks
        // returns any link for it.
        return getAddedLinks(xdEntity).isNotEmpty()
      }
    }
  }
}
