// Stand-in for the host product's entity queries: lazy sequences of entities, filtered and sorted in memory.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.LinkEqual
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    val entityIterable: Iterable<Entity>
}

/** A query evaluated each time it is read, so it sees the current transaction's changes */
open class XdQueryImpl<out T : XdEntity>(override val entityType: XdEntityType<T>, private val source: () -> Iterable<Entity>) : XdQuery<T> {
    override val entityIterable: Iterable<Entity> get() = source()
}

/** The entities linked from [owner] under [linkName]; [inverseName] is the link back from each of them, if any */
class XdMutableQuery<T : XdEntity>(entityType: XdEntityType<T>, private val owner: Entity, private val linkName: String, private val inverseName: String? = null) :
    XdQueryImpl<T>(entityType, { owner.getLinks(linkName) }) {
    fun add(value: T) {
        owner.addLink(linkName, value.entity)
        inverseName?.let { value.entity.setLink(it, owner) }
    }

    fun remove(value: T) {
        owner.deleteLink(linkName, value.entity)
        inverseName?.let { value.entity.deleteLink(it, owner) }
    }

    fun clear() = toList().forEach { remove(it) }
}

/**
 * In this stub a node holds only whether one entity matched, unlike Xodus-DNQ, where
 * XdSearchingNode describes a condition that becomes part of a query tree for the entity store.
 */
class XdSearchingNode(val matches: Boolean)

/** The operations of a `filter` clause, evaluated on each entity */
object FilteringContext {
    infix fun <V> V?.eq(value: V?) = XdSearchingNode(this == value)
    @JvmName("eqValues")
    fun <V> eq(property: V?, value: V?) = property eq value
    infix fun <V> V?.ne(value: V?) = XdSearchingNode(this != value)
    infix fun <V : Comparable<V>> V?.lt(value: V) = XdSearchingNode(this != null && this < value)
    infix fun <V : Comparable<V>> V?.gt(value: V) = XdSearchingNode(this != null && this > value)
    infix fun <V : Comparable<V>> V?.le(value: V) = XdSearchingNode(this != null && this <= value)
    infix fun <V : Comparable<V>> V?.ge(value: V) = XdSearchingNode(this != null && this >= value)
    infix fun <V> V?.isIn(values: Iterable<V>) = XdSearchingNode(this in values)
    infix fun String?.startsWith(prefix: String?) = XdSearchingNode(this != null && prefix != null && startsWith(prefix, ignoreCase = true))
    infix fun <V : XdEntity> XdQuery<V>.contains(value: V?) = XdSearchingNode(value != null && value.entity in entityIterable)
    infix fun XdSearchingNode.and(other: XdSearchingNode) = XdSearchingNode(matches && other.matches)
    infix fun XdSearchingNode.or(other: XdSearchingNode) = XdSearchingNode(matches || other.matches)
    fun not(node: XdSearchingNode) = XdSearchingNode(!node.matches)
}

private fun <T : XdEntity> XdQuery<T>.entities(block: (Sequence<Entity>) -> Sequence<Entity>): XdQuery<T> =
    XdQueryImpl(entityType) { block(entityIterable.asSequence()).asIterable() }

/**
 * In this stub the clause runs in memory once for each entity, on every read of the query, with
 * the entity wrapped by entityType.wrap, and its Boolean result decides whether the entity stays.
 * In Xodus-DNQ the clause is instead run against a searching proxy to build a query tree that the
 * entity store evaluates.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> =
    entities { all -> all.filter { FilteringContext.clause(entityType.wrap(it)).matches } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> XdSearchingNode): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = entities { all -> all.filter { node.matches(it) } }

fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<*, *>, asc: Boolean = true): XdQuery<T> = entities { all ->
    val comparator = compareBy<Entity> { (property as KProperty1<T, *>).get(entityType.wrap(it)) as Comparable<*>? }
    all.sortedWith(if (asc) comparator else comparator.reversed())
}

fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = entities { it.take(n) }
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = entities { it.drop(n) }

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { entityType.wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()
val <T : XdEntity> XdQuery<T>.isEmpty: Boolean get() = entityIterable.none()
val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean get() = entityIterable.any()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = entity.entity in entityIterable

@Suppress("UNCHECKED_CAST")
fun <S : XdEntity, T : XdEntity> XdQuery<S>.mapDistinct(property: KProperty1<S, T?>): XdQuery<T> =
    XdQueryImpl(XdModel.typeOf(property.returnType.classifier as KClass<T>)) {
        asSequence().mapNotNull { property.get(it)?.entity }.distinct().asIterable()
    }

/** The entities of the queries made for each item, each once */
fun <S, T : XdEntity> unionEach(items: Iterable<S>, entityType: XdEntityType<T>, query: (S) -> XdQuery<T>): XdQuery<T> =
    XdQueryImpl(entityType) { items.toList().flatMap { query(it).entityIterable }.distinct() }

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T): NodeBase = when (value) {
    is XdEntity -> LinkEqual(name, value.entity)
    null -> XdPropertyTest(this) { it == null }
    is Comparable<*> -> PropertyEqual(name, value)
    else -> XdPropertyTest(this) { it == value }
}

/** The same test by a property reference not typed by its entity class */
@JvmName("eqUntyped")
infix fun KProperty1<Any?, Any?>.eq(value: Any?): NodeBase = PropertyEqual(name, value as Comparable<*>?)

infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T): NodeBase = UnaryNot(eq(value))

fun <R : XdEntity> KProperty1<R, String?>.startsWith(prefix: String): NodeBase = XdPropertyTest(this) { it?.startsWith(prefix) == true }

/** Entities whose value of the property, read as the entity layer reads it, passes the test */
class XdPropertyTest<R : XdEntity, T>(val property: KProperty1<R, T>, val test: (T) -> Boolean) : NodeBase() {
    override fun matches(entity: Entity) = test(property.get(entity.toXd()))
}

infix fun NodeBase.and(other: NodeBase): NodeBase = And(this, other)
infix fun NodeBase.or(other: NodeBase): NodeBase = Or(this, other)
