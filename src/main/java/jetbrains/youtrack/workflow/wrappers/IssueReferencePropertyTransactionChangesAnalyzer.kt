/*
 * Maps an update of one entity type to the issue that entity references, so that workflows can
 * react to it. isApplicableTo filters changes by type name. getAffectedIssues then handles only
 * UPDATE changes made while a user is logged in. It uses hasRelevantChanges to require a change
 * outside the ignored properties that the user may read, and returns the referenced issue.
 * Subclasses supply the type name, issue property, ignored properties and access check.
 */
package jetbrains.youtrack.workflow.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUserOrNull
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

abstract class IssueReferencePropertyTransactionChangesAnalyzer<E : XdEntity>(
        val entityType: String,
        val issueProperty: KProperty1<E, XdIssue?>,
        val ignoredProperties: Array<String>,
        val isAccessible: (E, Operation, XdUser) -> Boolean
) : TransactionChangesAnalyzer {

    override fun isApplicableTo(change: TransientEntityChange): Boolean =
            change.transientEntity.type == entityType

    override fun getAffectedIssues(change: TransientEntityChange): Set<Entity> {
        if (change.changeType == EntityChangeType.UPDATE) {
            // Without a logged-in user no issue is reported.
            val user = loggedInUserOrNull ?: return emptySet()
            val relatedEntity = change.transientEntity.toXd<E>()
            if (hasRelevantChanges(relatedEntity, user.toXd())) {
                val issue = issueProperty.get(relatedEntity) ?: return emptySet()
                return setOf(issue.entity)
            }
        }
        return emptySet()
    }

    /**
     * Both must hold: a property not in ignoredProperties changed, and isAccessible grants READ to
     * the user.
     */
    fun hasRelevantChanges(xdEntity: E, user: XdUser) = EntityOperations.hasChangesExcepting(xdEntity.entity as TransientEntity, ignoredProperties) &&
            isAccessible(xdEntity, Operation.READ, user)
}
