// Stand-in for the host product's resolver of a property stored as a plain value under its name.
package jetbrains.youtrack.scripts.wrappers.impl

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.scripts.wrappers.PropertyValueResolver

open class SimplePropertyValueResolver(
    val iterableWrapperFactory: IterableWrapperFactory?, val propertyName: String, val valueTypeName: String
) : PropertyValueResolver {
    override fun get(entity: Entity): Any? = entity.getProperty(propertyName)

    override fun set(entity: Entity, value: Any?) {
        if (value == null) entity.deleteProperty(propertyName) else entity.setProperty(propertyName, value as Comparable<*>)
    }

    open fun has(entity: Entity): Boolean = entity.getProperty(propertyName) != null

    open fun isAccessible(entity: Entity, user: Entity?, write: Boolean): Boolean = true

    override fun isChanged(entity: TransientEntity): Boolean = entity.hasChanges(propertyName)

    override fun getOldValue(entity: TransientEntity): Any? = entity.snapshot.getProperty(propertyName)
}
