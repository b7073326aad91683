// Stand-in for the host product's entity helpers: changes in the current transaction and entity metadata.
package kotlinx.dnq.util

import jetbrains.exodus.database.TransientEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlin.reflect.KProperty

fun XdEntity.reattach(): TransientEntity = entity as TransientEntity

infix fun <R : XdEntity> R.hasChanges(property: KProperty<*>): Boolean = reattach().hasChanges(property.name)

/** The name the property is stored under */
fun KProperty<*>.getDBName(): String = name

@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T> R.getOldValue(property: KProperty<T>): T? {
    val old = reattach().snapshot
    return (old.getProperty(property.name) ?: old.getLink(property.name)?.toXd<XdEntity>()) as T?
}

val XdEntity.entityType: XdEntityType<*> get() = XdModel[entity.type] ?: error("Unknown entity type ${entity.type}")

fun XdEntity.isInstanceOf(type: XdEntityType<*>): Boolean = type.entityClass.java.isInstance(this)

fun XdEntity.getOldLinkValue(name: String): jetbrains.exodus.entitystore.Entity? = reattach().snapshot.getLink(name)

fun XdEntity.getOldPrimitiveValue(name: String): Any? = reattach().snapshot.getProperty(name)

/** The entities unlinked from the collection in the current transaction */
fun <R : XdEntity, T : XdEntity> R.getRemovedLinks(property: kotlin.reflect.KProperty1<R, kotlinx.dnq.query.XdQuery<T>>): kotlinx.dnq.query.XdQuery<T> {
    val query = property.get(this)
    val change = reattach().store.threadSession?.transientChangesTracker?.changeOf(entity.id)?.changedLinksDetailed?.get(property.name)
    return kotlinx.dnq.query.XdQueryImpl(query.entityType) { change?.removedEntities.orEmpty().toList() }
}

fun KProperty<*>.getDBName(entityType: XdEntityType<*>): String = name

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> kotlin.reflect.KClass<T>.getEntityType(): XdEntityType<T> = XdModel.typeOf(this)

/** The entity is of the named entity type or one of its subtypes */
fun XdEntity.isInstanceOf(entityType: String): Boolean = kotlinx.dnq.XdModel[entityType]?.let { isInstanceOf(it) } ?: false
