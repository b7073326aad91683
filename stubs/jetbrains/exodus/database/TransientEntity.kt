// Stand-in for the host product's transient entity layer: entities seen through a session, their changes and listeners.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity

interface TransientEntity : Entity {
    val store: TransientEntityStore
    val isNew: Boolean
    val isRemoved: Boolean
    val isReadonly: Boolean
    val snapshot: TransientEntity
    override fun getLink(name: String): TransientEntity?
    fun hasChanges(property: String): Boolean
    fun hasChanges(): Boolean
    fun hasChangesExcepting(properties: Array<String>): Boolean
}

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class LinkChange(val linkName: String) {
    val addedEntities = LinkedHashSet<Entity>()
    val removedEntities = LinkedHashSet<Entity>()
}

class TransientEntityChange(
    val transientEntity: TransientEntity,
    val changeType: EntityChangeType,
    val changedProperties: Set<String>?,
    val changedLinksDetailed: Map<String, LinkChange>?
) {
    override fun toString() = "$changeType $transientEntity $changedProperties ${changedLinksDetailed?.keys}"
}

interface TransientStoreSessionListener {
    fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
    fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {}
    fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {}
}

/** Listeners of single entity changes, by entity type */
interface EntityChangeListener {
    fun beforeConstraints(change: TransientEntityChange) {}
    fun flushed(change: TransientEntityChange, old: TransientEntity) {}
}

open class IEventsMultiplexer {
    private val listeners = java.util.concurrent.ConcurrentHashMap<String, MutableList<EntityChangeListener>>()

    fun addListener(entityType: String, listener: EntityChangeListener) {
        listeners.computeIfAbsent(entityType) { java.util.concurrent.CopyOnWriteArrayList() } += listener
    }

    fun removeListener(entityType: String, listener: EntityChangeListener) {
        listeners[entityType]?.remove(listener)
    }

    internal fun beforeConstraints(changes: Set<TransientEntityChange>) = changes.forEach { change ->
        listenersOf(change.transientEntity.type).forEach { it.beforeConstraints(change) }
    }

    internal fun flushed(changes: Set<TransientEntityChange>, oldStates: Map<jetbrains.exodus.entitystore.EntityId, EntityState?>) = changes.forEach { change ->
        val entity = change.transientEntity
        val old = SnapshotEntity(entity.id, entity.type, oldStates[entity.id] ?: EntityState(entity.type), entity.store, oldStates, change)
        listenersOf(entity.type).forEach { it.flushed(change, old) }
    }

    /** The listeners of the type and of the types it extends */
    private fun listenersOf(entityType: String) = kotlinx.dnq.XdModel.superTypesOf(entityType).flatMap { listeners[it].orEmpty() }
}
