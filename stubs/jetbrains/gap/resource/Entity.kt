// Stand-in for the host product's REST framework: entities of the REST API, written as JSON from their properties
// and read from JSON into a transport copy that holds only the properties a request provided.
package jetbrains.gap.resource

import javax.ws.rs.ForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty
import kotlin.reflect.full.memberProperties

/** An entity of the REST API */
abstract class Entity {
    /** The values a request provided, when this entity is a transport copy read from a request */
    open var transport: MutableMap<String, Any?>? = null

    /** Copies the properties the other entity provides */
    open fun updateFrom(that: Entity) {
        @Suppress("UNCHECKED_CAST")
        this::class.memberProperties.filterIsInstance<KMutableProperty1<Entity, Any?>>()
            .filter { that provides it }
            .forEach { it.set(this, (it as KProperty<*>).getter.call(that)) }
    }

    open infix fun provides(property: KProperty<*>): Boolean = transport?.containsKey(property.name) ?: true
}

/** A read, a check and an update of one property from another entity */
fun <T : Entity, V> T.apply(that: T, property: KMutableProperty1<T, V>, convert: (T) -> V) {
    if (that provides property) property.set(this, convert(that))
}

/** A second serializer of the class: marker only, entities are written by their properties */
annotation class SecondarySerializer

/** A sub-resource holding a value */
interface Resource<T>

/** The default security of resources: an entity is listed when it is accessible */
object defaultSecurityFilter

fun assertAccessible(allowed: Boolean) {
    if (!allowed) throw ForbiddenException("Access denied")
}
