// Stand-in for the host product's change tracker of a transient session.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.LinkChange
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityImpl
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import java.math.BigInteger
import java.security.MessageDigest

class TransientChangesTrackerImpl(private val session: TransientStoreSession) {
    private class Change(val type: String, var changeType: EntityChangeType) {
        val properties = LinkedHashSet<String>()
        val links = LinkedHashMap<String, LinkChange>()
    }

    private val changes = LinkedHashMap<EntityId, Change>()

    internal fun added(id: EntityId) {
        changes[id] = Change(session.store.typeOf(id.typeId)!!, EntityChangeType.ADD)
    }

    private fun changeOf(id: EntityId, type: String) = changes.getOrPut(id) { Change(type, EntityChangeType.UPDATE) }

    internal fun propertyChanged(id: EntityId, type: String, name: String) {
        changeOf(id, type).properties += name
    }

    internal fun linkChanged(id: EntityId, type: String, name: String, target: Entity, added: Boolean) {
        val change = changeOf(id, type).links.getOrPut(name) { LinkChange(name) }
        if (added) {
            if (!change.removedEntities.remove(target)) change.addedEntities += target
        } else {
            if (!change.addedEntities.remove(target)) change.removedEntities += target
        }
    }

    internal fun removed(id: EntityId, type: String) {
        val change = changes[id]
        if (change?.changeType == EntityChangeType.ADD) changes.remove(id) else changeOf(id, type).changeType = EntityChangeType.REMOVE
    }

    private fun describe(id: EntityId, change: Change) = TransientEntityChange(
        TransientEntityImpl(id, change.type, session.store), change.changeType, change.properties, change.links
    )

    fun changeOf(id: EntityId): TransientEntityChange? = changes[id]?.let { describe(id, it) }

    /** The types of the entities changed in the session */
    val affectedEntityTypes: Set<String> get() = changes.values.mapTo(HashSet()) { it.type }

    val changesDescription: Set<TransientEntityChange>
        get() = changes.mapTo(LinkedHashSet()) { (id, change) -> describe(id, change) }

    /** A hash of the changed values, so that two moments of a session can be told apart */
    val changesHash: BigInteger
        get() {
            val digest = MessageDigest.getInstance("SHA-256")
            changes.keys.sorted().forEach { id ->
                val change = changes.getValue(id)
                val state = session.read(id)
                digest.update("$id:${change.changeType}".toByteArray())
                change.properties.sorted().forEach { digest.update("$it=${state?.properties?.get(it) ?: state?.blobs?.get(it)}".toByteArray()) }
                change.links.keys.sorted().forEach { digest.update("$it->${state?.links?.get(it)}".toByteArray()) }
            }
            return BigInteger(1, digest.digest())
        }
}
