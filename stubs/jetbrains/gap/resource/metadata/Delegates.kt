// Stand-in for the host product's property delegates of REST entities: a property is what the request gave.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import javax.ws.rs.BadRequestException
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property the request must give */
fun <T> delegate() = object : ReadWriteProperty<Entity, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): T =
        thisRef.read(property) as T ?: throw BadRequestException("${property.name} is required")

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: T) = thisRef.write(property, value)
}

fun <T> nullableDelegate() = object : ReadWriteProperty<Entity, T?> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): T? = thisRef.read(property) as T?

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: T?) = thisRef.write(property, value)
}
