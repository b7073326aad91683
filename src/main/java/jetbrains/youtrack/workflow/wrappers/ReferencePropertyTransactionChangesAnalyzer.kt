package jetbrains.youtrack.workflow.wrappers

import com.jetbrains.teamsys.dnq.database.EntityOperations
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.youtrack.api.workflow.configuration.TransactionChangesAnalyzer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty1

/**
 * Transaction change analyser for property which references an [XdEntity].
 * Is able to return all affected entities because of change of reference entity.
 * Affected entities are those which property is referencing to and the concrete [E].
 *
 * [isAccessible] is used to check that the current user can read the changed entity.
 */
abstract class ReferencePropertyTransactionChangesAnalyzer<E : XdEntity>(
    val entityType: String,
    val property: KProperty1<E, XdEntity?>,
    val ignoredProperties: Array<String>,
    val isAccessible: E.(Operation, XdUser?) -> Boolean
) : TransactionChangesAnalyzer {

    override fun isApplicableTo(change: TransientEntityChange): Boolean =
        change.transientEntity.type == entityType

    override fun getAffectedEntities(change: TransientEntityChange): Set<XdEntity> =
        when (change.changeType) {
            EntityChangeType.UPDATE -> {
                // Without a logged-in user, updates yield an empty set.
                loggedInUserOrNull
                    ?.let { user ->
                        // to process updates we have to ensure the current user has read access to the entity
                        val entity = change.transientEntity.toXd<E>()
                        // Updates that touch only ignoredProperties, or entities the user cannot
                        // read, yield an empty set.
                        if (hasRelevantChanges(entity, user)) {
                            // Returns both the entity and its referenced entity; a null reference
                            // yields an empty set.
                            property.invoke(entity)?.let { setOf(entity, it) }
                        } else null
                    } ?: setOf()
            }
            // A newly added entity is reported alone, without its reference.
            EntityChangeType.ADD -> {
                val entity = change.transientEntity.toXd<E>()
                setOf(entity)
            }
            // Removed entities report nothing.
            EntityChangeType.REMOVE -> {
                setOf()
            }
        }

    /**
     * Fails with ClassCastException if the underlying entity is not a TransientEntity.
     */
    fun hasRelevantChanges(xdEntity: E, user: XdUser): Boolean =
        EntityOperations.hasChangesExcepting(xdEntity.entity as TransientEntity, ignoredProperties) &&
                isAccessible(xdEntity, Operation.READ, user)
}
