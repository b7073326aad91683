// Stand-in for the host product's REST entities backed by store entities: a REST class wraps a store entity,
// its delegates read and write the entity's properties and links, and a reference `{"id": ...}` is found by id.
package jetbrains.youtrack.gaprest.db

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.assertAccessible
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.query.QueryEngine
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import jetbrains.exodus.entitystore.Entity as StoreEntity

abstract class DatabaseEntity : Entity() {
    override var transport: MutableMap<String, Any?>? = null

    /** The store entity; a transport copy has none */
    lateinit var entity: StoreEntity

    open val xdEntity: XdEntity get() = entity.toXd()

    open val id: String get() = transport?.get("id") as String? ?: entity.toIdString()

    open val name: String get() = transport?.get("name") as String? ?: entity.getProperty("name") as String? ?: ""

    open fun isAccessible(): Boolean = true

    /** Read access: what the REST entity allows */
    open fun canAccess(): Boolean = isAccessible()

    /** Update access: administrators of apps and projects */
    open fun canUpdate(): Boolean =
        security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT) || security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)

    open fun assertUpdateAccess() = assertAccessible(canUpdate())

    open fun canUpdateProperty(property: KProperty1<*, *>): Boolean = canUpdate()

    override fun equals(other: Any?) = other is DatabaseEntity && other.javaClass == javaClass && other.id == id
    override fun hashCode() = id.hashCode()
}

/** A collection property of a REST entity whose elements are store entities */
interface DatabaseEntities<T : DatabaseEntity> : MutableCollection<T> {
    val queryEngine: QueryEngine
    val iterable: Iterable<StoreEntity>
    val entityType: Class<out T>?

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): MutableIterator<T> = iterable.map { XodusDatabase.wrap(entityType as Class<T>, it) }.toMutableList().iterator()
    override val size: Int get() = iterable.count()
    override fun isEmpty() = size == 0
    override fun contains(element: T) = iterable.any { it == element.entity }
    override fun containsAll(elements: Collection<T>) = elements.all { contains(it) }
    override fun addAll(elements: Collection<T>) = elements.map { add(it) }.any { it }
    override fun removeAll(elements: Collection<T>) = elements.map { remove(it) }.any { it }
    override fun retainAll(elements: Collection<T>) = filter { it !in elements }.map { remove(it) }.any { it }
}

object XodusDatabase {
    /** The REST entity of the class over the store entity */
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: StoreEntity): T = type.getConstructor().newInstance().also { it.entity = entity }

    /** The REST entity of the class over named links of the store entity */
    fun <T : DatabaseEntity> wrap(type: KClass<T>, entity: StoreEntity, vararg linkNames: String): T = wrap(type.java, entity)

    fun findById(id: String): StoreEntity? = PersistentEntityId.parse(id)?.let { TransientStoreContainer.store.entityOf(it) }
}

/** The entity class of store entities a REST class wraps: the type of its `xdEntity` */
val KClass<out DatabaseEntity>.xdEntityType
    get() = (memberProperties.first { it.name == "xdEntity" }.returnType.classifier as KClass<*>).let {
        @Suppress("UNCHECKED_CAST")
        XdModel.typeOf(it as KClass<XdEntity>)
    }

/** The delegate of the entity's property of the given name, if it is a REST delegate */
fun delegateOf(owner: Any, name: String): PropertyDelegate<*, *>? {
    val property = owner::class.memberProperties.firstOrNull { it.name == name } ?: return null
    property.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return (property as KProperty1<Any, *>).getDelegate(owner) as? PropertyDelegate<*, *>
}
