// Stand-in for the host product's REST entities of stored entities: given by id in a request, or made for one.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.core.TransientStoreContainer

abstract class DatabaseEntity : jetbrains.gap.resource.Entity() {
    var id: String? by nullableDelegate()

    /** The stored entity, once found */
    var entity: Entity? = null

    /** The stored entity the id names */
    open fun find(id: String): Entity? = PersistentEntityId.parse(id)?.let { TransientStoreContainer.store.entityOf(it) }
}

object XodusDatabase {
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also {
        it.entity = entity
        it.id = entity.toIdString()
    }
}
