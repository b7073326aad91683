/*
 * Reports an entity of one configured type as affected by a transaction only when it was added or
 * updated and something other than excluded bookkeeping properties or links changed.
 * `isApplicableTo` matches on the entity's type name, and `getAffectedEntities` then checks the
 * change type before calling `hasRelevantChanges`, which subclasses may override.
 */
package jetbrains.youtrack.workflow.ext

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.comment.denormalizedComments
import jetbrains.youtrack.persistent.listeners.textUpdated
import jetbrains.youtrack.persistent.lastCommented
import jetbrains.youtrack.persistent.totalAttachmentSize
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

abstract class ProjectDocumentTransactionChangesAnalyzer<T : XdEntity>(entityType: XdEntityType<out T>) : TransactionChangesAnalyzer {
  /**
   * Unchecked cast that lets the type's `entityType` be compared and entities converted as `T`.
   */
  val entityType: XdEntityType<T> = entityType as XdEntityType<T>

  // Properties whose changes alone do not count as a relevant change of the document
  internal val irrelevantPropertyNames = arrayOf(
    XdIssue::created.name,
    XdIssue::updated.name,
    XdIssue::updatedBy.name,
    XdIssue::mentionedIssues.name,
    XdIssue::mentionedUsers.name,
    XdIssue::totalAttachmentSize.name,
    XdIssue::lastCommented.name,
    XdIssue::denormalizedComments.name,
    XdIssue::textUpdated.name,
    XdArticle::commentsCount.name,
    NOTIFIED_USERS_PROPERTY_NAME,
    GANTT_MEMBERS_PROPERTY_NAME,
    "\$\$cachedDescription\$\$",
    "\$\$cachedBareDescription\$\$",
    "emailMessages"
  )

  /**
   * REMOVE changes are never in this list, so a deleted entity is never reported.
   */
  internal val relevantChangeTypes: List<EntityChangeType> = listOf(EntityChangeType.ADD, EntityChangeType.UPDATE)

  override fun isApplicableTo(change: TransientEntityChange): Boolean {
    return change.transientEntity.type == this.entityType.entityType
  }

  override fun getAffectedEntities(change: TransientEntityChange): Set<T> {
    val entity = change.transientEntity.toXd<T>()
    val isRelatedChange = relevantChangeTypes.contains(change.changeType)
    // For example, an UPDATE that only sets `updated` and `updatedBy` returns an empty set, while
    // one that also changes any non-excluded property returns the entity.
    return if (isRelatedChange && this.hasRelevantChanges(entity)) setOf(entity) else emptySet()
  }

  protected open fun hasRelevantChanges(entity: T): Boolean {
    // The exclusions combine the fixed names with every association that `linkAssociationsCache`
    // returns, and they are rebuilt on each call.
    val excludedProperties = irrelevantPropertyNames + linkAssociationsCache.getAllAssociations()
    return EntityOperations.hasChangesExcepting(entity.entity as TransientEntity, excludedProperties)
  }
}
