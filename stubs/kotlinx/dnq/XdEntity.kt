// Stand-in for the host product's entity classes layer (XdEntity, XdEntityType): typed wrappers over store entities.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = (entity as TransientEntity).isNew
    val isRemoved: Boolean get() = (entity as TransientEntity).isRemoved

    /** Called once on a new entity, before the initializer passed to `new` */
    open fun constructor() {}

    open fun delete() {
        entity.delete()
    }

    override fun equals(other: Any?) = this === other || other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.toIdString()})"
}

/** Where an entity type keeps its entities */
interface StoreContainer {
    val store: TransientEntityStore
}

object XdModel {
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()
    private val links = ConcurrentHashMap<String, MutableMap<String, () -> XdEntityType<*>>>()

    fun linkTarget(entityType: String, linkName: String): XdEntityType<*>? = links[entityType]?.get(linkName)?.invoke()

    internal fun registerLink(entityType: String, linkName: String, target: () -> XdEntityType<*>) {
        links.computeIfAbsent(entityType) { ConcurrentHashMap() }.putIfAbsent(linkName, target)
    }

    /** The links of an entity type (and its super types) to entities of the given type, by name */
    fun linksTo(entityType: String, target: XdEntityType<*>): List<String> = links.filterKeys { name ->
        val type = types[name]
        name == entityType || type != null && types[entityType]?.let { type.entityClass.java.isAssignableFrom(it.entityClass.java) } == true
    }.values.flatMap { it.entries }.filter { target.entityClass.java.isAssignableFrom(it.value().entityClass.java) }.map { it.key }.distinct()

    internal fun register(type: XdEntityType<*>) {
        types.putIfAbsent(type.entityType, type)
    }

    operator fun get(entityType: String): XdEntityType<*>? = types[entityType]

    fun subTypesOf(type: XdEntityType<*>): Set<String> =
        types.values.filter { type.entityClass.java.isAssignableFrom(it.entityClass.java) }.mapTo(HashSet()) { it.entityType } + type.entityType

    /** The type and the known types it extends */
    fun superTypesOf(entityType: String): Set<String> = types[entityType]?.let { type ->
        types.values.filter { it.entityClass.java.isAssignableFrom(type.entityClass.java) }.mapTo(HashSet()) { it.entityType }
    }.orEmpty() + entityType

    @Suppress("UNCHECKED_CAST")
    fun <T : XdEntity> typeOf(entityClass: KClass<T>): XdEntityType<T> =
        (entityClass.companionObjectInstance as? XdEntityType<T>) ?: error("${entityClass.simpleName} has no entity type")

    fun wrap(entity: Entity): XdEntity = (types[entity.type] ?: error("Unknown entity type ${entity.type}")).construct(entity)
}

abstract class XdEntityType<out T : XdEntity>(entityType: String?, val storeContainer: StoreContainer) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: KClass<out T> = (javaClass.enclosingClass ?: error("An entity type is the companion of its entity class")).kotlin as KClass<out T>

    open val entityType: String = entityType ?: entityClass.simpleName!!.removePrefix("Xd")

    val entityStore: TransientEntityStore get() = storeContainer.store

    private val constructor by lazy { entityClass.java.getConstructor(Entity::class.java) }

    init {
        // A type registers itself when its companion object is first initialized, so XdModel knows
        // only types touched so far; Xodus-DNQ registers its types in XdModel up front, by
        // classpath scan or registerNodes.
        XdModel.register(this)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun construct(entity: Entity): T = constructor.newInstance(entity) as T

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = XdModel.wrap(entity) as T

    fun all(): XdQuery<T> = XdQueryImpl(this) { entityStore.getAll(XdModel.subTypesOf(this)) }

    /** A new entity, set up by [init] if one is given */
    fun new(init: (T.() -> Unit)? = null): T {
        val session = entityStore.threadSession ?: error("No transaction is open to create $entityType")
        return construct(session.newEntity(entityType)).apply {
            constructor()
            init?.invoke(this)
        }
    }

    fun findById(id: String): T? = jetbrains.exodus.entitystore.PersistentEntityId.parse(id)
        ?.takeIf { entityStore.typeOf(it.typeId) in XdModel.subTypesOf(this) }
        ?.let { entityStore.entityOf(it) }?.let { wrap(it) }
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer) :
    XdEntityType<T>(entityType, storeContainer) {
    open val compositeIndices: List<List<kotlin.reflect.KProperty1<T, *>>> = emptyList()
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.wrap(this) as T

fun <T : XdEntity> XdMutableQuery<T>.addAll(values: Iterable<T>) = values.forEach { add(it) }
