// Stand-in for the host product's property and link delegates of entity classes.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

class RequiredPropertyUndefinedException(entity: Entity, name: String) :
    IllegalStateException("Required property [$name] of [${entity.type}] is undefined")

/** A property stored in the entity under the property's name */
open class XdPropertyDelegate<R : XdEntity, T>(
    private val required: Boolean,
    private val read: (Entity, String) -> T,
    private val write: (Entity, String, T) -> Unit
) : ReadWriteProperty<R, T> {
    operator fun provideDelegate(thisRef: R, property: KProperty<*>): XdPropertyDelegate<R, T> {
        if (required) (thisRef.entity as TransientEntity).store.requiredProperties += thisRef.entity.type to property.name
        onDeclared(thisRef, property)
        return this
    }

    protected open fun onDeclared(thisRef: R, property: KProperty<*>) {}

    override fun getValue(thisRef: R, property: KProperty<*>): T = read(thisRef.entity, property.name)
    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = write(thisRef.entity, property.name, value)
}

private fun <V : Comparable<*>> Entity.put(name: String, value: V?) {
    if (value == null) deleteProperty(name) else setProperty(name, value)
}

@Suppress("UNCHECKED_CAST")
private fun <R : XdEntity, V : Comparable<*>> nullableProp() =
    XdPropertyDelegate<R, V?>(false, { e, n -> e.getProperty(n) as V? }, { e, n, v -> e.put(n, v) })

@Suppress("UNCHECKED_CAST")
private fun <R : XdEntity, V : Comparable<*>> requiredProp() =
    XdPropertyDelegate<R, V>(true, { e, n -> e.getProperty(n) as V? ?: throw RequiredPropertyUndefinedException(e, n) }, { e, n, v -> e.put(n, v) })

fun <R : XdEntity> xdStringProp() = nullableProp<R, String>()
/**
 * unique and trimmed are ignored here: nothing is trimmed or checked for uniqueness, unlike
 * Xodus-DNQ, which trims such values and rejects duplicates.
 */
fun <R : XdEntity> xdRequiredStringProp(unique: Boolean = false, trimmed: Boolean = false) = requiredProp<R, String>()
fun <R : XdEntity> xdLongProp() = XdPropertyDelegate<R, Long>(false, { e, n -> e.getProperty(n) as Long? ?: 0L }, { e, n, v -> e.put(n, v) })
fun <R : XdEntity> xdNullableLongProp() = nullableProp<R, Long>()
fun <R : XdEntity> xdRequiredLongProp() = requiredProp<R, Long>()
fun <R : XdEntity> xdIntProp() = XdPropertyDelegate<R, Int>(false, { e, n -> e.getProperty(n) as Int? ?: 0 }, { e, n, v -> e.put(n, v) })
fun <R : XdEntity> xdBooleanProp() = XdPropertyDelegate<R, Boolean>(false, { e, n -> e.getProperty(n) as Boolean? ?: false }, { e, n, v -> e.put(n, v.takeIf { it }) })
fun <R : XdEntity> xdBlobStringProp() = XdPropertyDelegate<R, String?>(false, { e, n -> e.getBlobString(n)?.takeIf { it.isNotEmpty() } }, { e, n, v -> e.setBlobString(n, v ?: "") })

/** A link to entities of [target] under the property's name */
open class XdLinkDelegate<R : XdEntity, T : XdEntity, V>(
    private val target: () -> XdEntityType<T>,
    private val onDelete: OnDeletePolicy,
    private val onTargetDelete: OnDeletePolicy,
    private val required: Boolean,
    private val read: (Entity, String, XdEntityType<T>) -> V,
    private val write: (Entity, String, V) -> Unit
) : ReadWriteProperty<R, V> {
    operator fun provideDelegate(thisRef: R, property: KProperty<*>): XdLinkDelegate<R, T, V> {
        val store = (thisRef.entity as TransientEntity).store
        val key = thisRef.entity.type to property.name
        if (required) store.requiredProperties += key
        if (onDelete == OnDeletePolicy.CASCADE) store.deleteTargetWithSource += key
        if (onTargetDelete == OnDeletePolicy.CASCADE) store.deleteSourceWithTarget += key
        XdModel.registerLink(thisRef.entity.type, property.name, target)
        return this
    }

    override fun getValue(thisRef: R, property: KProperty<*>): V = read(thisRef.entity, property.name, target())
    override fun setValue(thisRef: R, property: KProperty<*>, value: V) = write(thisRef.entity, property.name, value)
}

fun <R : XdEntity, T : XdEntity> xdLink1(
    entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.FAIL
) = XdLinkDelegate<R, T, T>({ entityType }, onDelete, onTargetDelete, true,
    { e, n, t -> e.getLink(n)?.let { t.wrap(it) } ?: throw RequiredPropertyUndefinedException(e, n) },
    { e, n, v -> e.setLink(n, v.entity) })

fun <R : XdEntity, T : XdEntity> xdLink0_1(
    entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdLinkDelegate<R, T, T?>({ entityType }, onDelete, onTargetDelete, false,
    { e, n, t -> e.getLink(n)?.let { t.wrap(it) } },
    { e, n, v -> e.setLink(n, v?.entity) })

fun <R : XdEntity, T : XdEntity> xdLink0_N(
    entityType: XdEntityType<T>, onDelete: OnDeletePolicy = OnDeletePolicy.FAIL, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdLinkDelegate<R, T, XdMutableQuery<T>>({ entityType }, onDelete, onTargetDelete, false,
    { e, n, t -> XdMutableQuery(t, e, n) }, { _, _, _ -> error("A multiple link is changed through its query") })

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> ownerTypeOf(property: KProperty1<*, *>): XdEntityType<T> =
    XdModel.typeOf(property.parameters.first().type.classifier as KClass<T>)

/** Children deleted with their parent; each child links back to the parent under [parent]'s name */
fun <R : XdEntity, T : XdEntity> xdChildren0_N(parent: KProperty1<T, R>) =
    XdLinkDelegate<R, T, XdMutableQuery<T>>({ ownerTypeOf(parent) }, OnDeletePolicy.CASCADE, OnDeletePolicy.CLEAR, false,
        { e, n, t -> XdMutableQuery(t, e, n, parent.name) }, { _, _, _ -> error("Children are changed through their query") })

/** The parent of a child added through [children] */
fun <R : XdEntity, T : XdEntity> xdParent(children: KProperty1<T, XdMutableQuery<R>>) =
    XdLinkDelegate<R, T, T>({ ownerTypeOf(children) }, OnDeletePolicy.FAIL, OnDeletePolicy.CASCADE, true,
        { e, n, t -> e.getLink(n)?.let { t.wrap(it) } ?: throw RequiredPropertyUndefinedException(e, n) },
        { e, n, v ->
            e.getLink(n)?.deleteLink(children.name, e)
            e.setLink(n, v.entity)
            v.entity.addLink(children.name, e)
        })
