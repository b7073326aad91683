// Stand-in for the host product's REST entity delegates: properties computed, stored in the entity's store
// entity, or held by the REST entity itself; a transport copy keeps the values a request provided instead.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** A REST entity that is not backed by a store entity */
abstract class DelegateProvider<E : Entity> : Entity() {
    override var transport: MutableMap<String, Any?>? = null

    open fun getId(): String = Integer.toHexString(System.identityHashCode(this))

    open fun isAccessible(): Boolean = true
}

/** What a sub-resource factory gets to know of the property it serves */
class MetaData<P, V>(val property: KProperty1<P, V>)

@Suppress("UNCHECKED_CAST")
open class PropertyDelegate<T : Entity, V>(
    private val read: (T, KProperty<*>) -> V,
    private val write: ((T, KProperty<*>, V) -> Unit)? = null
) : ReadWriteProperty<T, V> {
    /** A delegate that reads and writes by its own getValue and setValue */
    constructor() : this({ _, p -> throw UnsupportedOperationException("${p.name} is not readable") })

    /** The factory of the property's sub-resource, if it has one */
    var resourceFactory: Any? = null
        private set
    private var valueFilter: ((T, Any?) -> Boolean)? = null

    fun resource(factory: Any): PropertyDelegate<T, V> = apply { resourceFactory = factory }

    fun filter(filter: (T, Any?) -> Boolean): PropertyDelegate<T, V> = apply { valueFilter = filter }

    /** The value as the entity keeps it, before the filter of what is shown */
    fun unfiltered(thisRef: Any, property: KProperty<*>): Any? = read(thisRef as T, property)

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        thisRef.transport?.let { return it[property.name] as V }
        val value = read(thisRef, property)
        val filter = valueFilter ?: return value
        return (value as Iterable<*>).filter { filter(thisRef, it) } as V
    }

    override fun setValue(thisRef: T, property: KProperty<*>, value: V) {
        thisRef.transport?.let { it[property.name] = value; return }
        (write ?: throw UnsupportedOperationException("${property.name} is read-only"))(thisRef, property, value)
    }
}

typealias LinkDelegate<T, V> = PropertyDelegate<T, V>

/** A value held by the REST entity */
fun <T : Entity, V> T.nullableDelegate(): PropertyDelegate<T, V?> {
    var held: V? = null
    return PropertyDelegate({ _, _ -> held }, { _, _, v -> held = v })
}

/** A value held by the REST entity that a request must give */
fun <T : Entity, V> T.delegate(): PropertyDelegate<T, V> {
    var held: V? = null
    return PropertyDelegate({ _, p -> held ?: throw javax.ws.rs.BadRequestException("${p.name} is required") }, { _, _, v -> held = v })
}

/** A value computed from the entity */
fun <T : Entity, V> T.nullableDelegate(compute: T.() -> V?): PropertyDelegate<T, V?> = PropertyDelegate({ t, _ -> t.compute() })

fun <T : Entity, V> T.readOnlyDelegate(compute: T.() -> V): PropertyDelegate<T, V> = PropertyDelegate({ t, _ -> t.compute() })

/** A value computed from the entity, with a sub-resource made by the factory */
fun <T : Entity, V> readOnlyDelegate(owner: T, factory: ReadOnlyResourceFactory<T, V>, compute: T.() -> V): PropertyDelegate<T, V> =
    owner.readOnlyDelegate(compute).resource(factory)

/** A value read and written by the delegate the entity makes */
fun <T : Entity, V> nullableDelegate(owner: T, delegate: () -> PropertyDelegate<T, V>): PropertyDelegate<T, V> = delegate()

/** A value computed from the entity whose own properties can be updated */
fun <T : Entity, V> T.editableDelegate(compute: T.() -> V): PropertyDelegate<T, V> = PropertyDelegate({ t, _ -> t.compute() })

/** Stored in the entity of the database (a text as a blob), or held by a REST entity that has none */
@Suppress("UNCHECKED_CAST")
private fun <T : Entity, V> stored(default: V, blob: Boolean = false): PropertyDelegate<T, V> {
    var held: V = default
    return PropertyDelegate<T, V>(
    { t, p -> if (t !is DatabaseEntity) held else (t.entity.let { it.getProperty(p.name) ?: it.getBlobString(p.name) } ?: default) as V },
    { t, p, v ->
        if (t !is DatabaseEntity) { held = v; return@PropertyDelegate }
        val entity = t.entity
        when (v) {
            null -> entity.deleteProperty(p.name)
            is String -> if (blob || entity.getBlobString(p.name) != null) entity.setBlobString(p.name, v) else entity.setProperty(p.name, v)
            else -> entity.setProperty(p.name, v as Comparable<*>)
        }
    })
}

fun <T : Entity> T.text(): PropertyDelegate<T, String?> = stored(null, blob = true)
fun <T : Entity> T.string(): PropertyDelegate<T, String?> = stored(null)
fun <T : Entity> T.string_required(): PropertyDelegate<T, String> = stored("")
fun <T : Entity> T.boolean(): PropertyDelegate<T, Boolean> = stored(false)
fun <T : Entity, V> T.simple(): PropertyDelegate<T, V?> = stored(null)
