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
