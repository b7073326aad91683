// Stand-in for the host product's REST resources of stored entities: the entities of a type, and the children
// of an entity.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.components.ElementOwner
import jetbrains.gap.resource.components.ElementResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.xdEntityType
import jetbrains.youtrack.host.Json
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import jetbrains.exodus.entitystore.Entity as StoreEntity

/** Creates a stored entity of the REST class from what a request provided */
private fun <T : DatabaseEntity> create(type: KClass<out T>, transport: T, init: (T) -> Unit = {}): T {
    val xdEntity = type.xdEntityType.new()
    @Suppress("UNCHECKED_CAST")
    return XodusDatabase.wrap(type.java as Class<T>, xdEntity.entity).also {
        init(it)
        it.updateFrom(transport)
    }
}

/** The stored entities of a type */
abstract class XodusRootEntitySequenceResource(storeProvider: Any, private val entityType: XdEntityType<*>, securityFilter: Any) :
    ElementOwner<DatabaseEntity> {

    open fun getBaseType(): KClass<out DatabaseEntity> = DatabaseEntity::class

    open fun wrap(entity: StoreEntity): DatabaseEntity = XodusDatabase.wrap(getBaseType().java, entity)

    open fun assertAccess() {}
    open fun assertUpdateAccess() {}
    open fun assertDeleteAccess(entity: DatabaseEntity?) = assertUpdateAccess()

    open fun getAll(): Sequence<DatabaseEntity> = entityType.all().asSequence().map { wrap(it.entity) }

    open fun filterAll(query: String?): Sequence<DatabaseEntity> = getAll().applySecurity()

    fun Sequence<DatabaseEntity>.applySecurity(): Sequence<DatabaseEntity> = filter { it.isAccessible() }

    open fun doCreate(entity: DatabaseEntity): DatabaseEntity = create(getBaseType(), entity)

    fun elementNotFound(id: String) = NotFoundException("${entityType.entityType} $id not found")

    open fun getElementById(id: String): Any =
        XodusDatabase.findById(id)?.takeIf { it.type in XdModel.subTypesOf(entityType) }?.let { getElementResource(wrap(it)) } ?: throw elementNotFound(id)

    open fun getElementResource(element: DatabaseEntity): Any = ElementResource(element, this)

    override fun checkUpdate() = assertUpdateAccess()
    override fun checkDelete(element: DatabaseEntity) = assertDeleteAccess(element)
    override fun remove(element: DatabaseEntity) = element.xdEntity.delete()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@QueryParam("query") query: String?): List<DatabaseEntity> {
        assertAccess()
        return filterAll(query).toList()
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        assertUpdateAccess()
        return doCreate(Json.transport(body, getBaseType()))
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any {
        assertAccess()
        return getElementById(id)
    }
}

/** The children of an entity held in one of its collection properties */
abstract class XodusChildEntitySequenceResource<P : DatabaseEntity, C : DatabaseEntity>(
    private val parent: P,
    private val property: KMutableProperty1<P, Collection<C>>,
    private val meta: MetaData<P, Collection<C>>
) : ElementOwner<C> {
    private val childType: KClass<out DatabaseEntity> get() =
        @Suppress("UNCHECKED_CAST")
        (property.returnType.arguments.first().type!!.classifier as KClass<out DatabaseEntity>)

    open fun assertUpdateAccess() {}
    open fun assertDeleteAccess(entity: C?) = assertUpdateAccess()

    open fun getElementById(id: String): Any =
        property.get(parent).firstOrNull { it.id == id }?.let { getElementResource(it) } ?: throw NotFoundException("$id not found")

    open fun getElementResource(element: C): Any? = ElementResource(element, this)

    override fun checkUpdate() = assertUpdateAccess()
    override fun checkDelete(element: C) = assertDeleteAccess(element)
    override fun remove(element: C) = element.xdEntity.delete()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<C> = property.get(parent).toList()

    /** A new child, linked to the parent */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun create(body: String): Any {
        assertUpdateAccess()
        val type = childType as KClass<C>
        return create(type, Json.transport(body, type)) { child ->
            val link = XdModel.linksTo(parent.entity.type, type.xdEntityType).first()
            parent.entity.addLink(link, child.entity)
            XdModel.linksTo(child.entity.type, parent::class.xdEntityType).forEach { child.entity.setLink(it, parent.entity) }
        }
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any = getElementById(id)
}

abstract class ChildEntitySequenceResourceFactory<P : DatabaseEntity, C : DatabaseEntity>(val childClass: Class<C>) {
    abstract fun getSubResourceForEntity(parent: P, property: KMutableProperty1<P, Collection<C>>, meta: MetaData<P, Collection<C>>): Any
}
