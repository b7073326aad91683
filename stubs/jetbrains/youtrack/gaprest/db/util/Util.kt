// Stand-in for the host product's REST entity helpers.
package jetbrains.youtrack.gaprest.db.util

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.idOf
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.xdEntityType
import kotlinx.dnq.query.asSequence
import jetbrains.youtrack.core.persistent.XdProjectDocument

/** The REST entity over the store entity a reference `{"id": ...}` names */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> DatabaseEntity.find(): T {
    if (transport == null) return this as T
    val entity = (transport!!["id"] as String?)?.let { XodusDatabase.findById(it) }
        ?: (transport!!["name"] as String?)?.let { name -> javaClass.kotlin.xdEntityType.all().asSequence().firstOrNull { it.entity.getProperty("name") == name }?.entity }
        ?: (transport!!["id"] as String?)?.let { id -> javaClass.kotlin.xdEntityType.all().asSequence().firstOrNull { (it as? XdProjectDocument)?.idReadable.equals(id, true) }?.entity }
        ?: throw javax.ws.rs.NotFoundException("Entity ${transport!!["id"] ?: transport!!["name"]} not found")
    return XodusDatabase.wrap(javaClass, entity) as T
}

/** The id of the entity, or of the reference a request gave, if it has one */
fun Entity.tryGetId(): String? = runCatching { idOf(this) }.getOrNull()

/** The store entity of an entity class instance; other values as they are */
fun Any.fromXdEntity(): Any? = if (this is kotlinx.dnq.XdEntity) entity else this
