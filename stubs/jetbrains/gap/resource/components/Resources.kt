// Stand-in for the host product's REST resources: sequences of entities (list, create, get by id, update, delete)
// and the sub-resources of an entity's properties, found through the property's delegate.
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.delegateOf
import jetbrains.youtrack.gaprest.db.resource.ChildEntitySequenceResourceFactory
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.host.Json
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/** A factory of sub-resources of single values */
interface ResourceFactory

interface ReadOnlyResourceFactory<P, V> : ResourceFactory {
    fun getSubResourceForEntity(parent: P, property: KProperty1<P, V>, filter: ((parent: P, elements: Any?) -> Boolean)?): Any
}

/** What an element resource asks of the sequence it belongs to */
interface ElementOwner<T> {
    fun checkUpdate()
    fun checkDelete(element: T)
    fun remove(element: T)
}

fun idOf(entity: Any?): String? = when (entity) {
    is DatabaseEntity -> entity.id
    is DelegateProvider<*> -> entity.getId()
    null -> null
    else -> runCatching { entity.javaClass.getMethod("getId").invoke(entity) as String? }.getOrNull()
}

/** An entity: read it, change it, delete it, and reach the sub-resources of its properties */
open class ElementResource<T : Entity>(private val value: T, private val owner: ElementOwner<T>?) {
    fun subResourceOwner(): T = value

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Any = value

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(body: String): Any {
        owner?.checkUpdate() ?: throw javax.ws.rs.NotAllowedException("GET")
        (value as? DatabaseEntity)?.assertUpdateAccess()
        value.updateFrom(Json.transport(body, value::class))
        return value
    }

    @DELETE
    fun delete(): Response {
        (owner ?: throw javax.ws.rs.NotAllowedException("GET")).checkDelete(value)
        (value as? DatabaseEntity)?.assertUpdateAccess()
        owner.remove(value)
        return Response.ok().build()
    }
}

/** The sub-resources of an entity's properties */
object SubResources {
    @Suppress("UNCHECKED_CAST")
    fun of(owner: Entity, path: String): Any {
        val property = owner::class.memberProperties.firstOrNull { it.name == path } as KProperty1<Entity, Any?>? ?: throw NotFoundException("No $path")
        val delegate = delegateOf(owner, path)
        val factory = delegate?.resourceFactory
        if (factory is ChildEntitySequenceResourceFactory<*, *>) {
            return (factory as ChildEntitySequenceResourceFactory<DatabaseEntity, DatabaseEntity>).getSubResourceForEntity(
                owner as DatabaseEntity, property as KMutableProperty1<DatabaseEntity, Collection<DatabaseEntity>>, MetaData(property as KProperty1<DatabaseEntity, Collection<DatabaseEntity>>))
        }
        if (factory is ReadOnlyResourceFactory<*, *>) {
            return (factory as ReadOnlyResourceFactory<Entity, Any?>).getSubResourceForEntity(owner, property, null)
        }
        return when (val value = delegate?.unfiltered(owner, property) ?: property.get(owner)) {
            is DatabaseEntities<*> -> CollectionResource(value as DatabaseEntities<DatabaseEntity>, owner)
            is Iterable<*> -> ReadOnlyList(value.toList())
            is Entity -> ElementResource(value, null)
            null -> throw NotFoundException("$path is empty")
            else -> ReadOnlyList(listOf(value))
        }
    }
}

class ReadOnlyList(private val values: List<Any?>) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): List<Any?> = values

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        (values.firstOrNull { idOf(it) == id } as? Entity)?.let { ElementResource(it, null) } ?: throw NotFoundException("No $id")
}

/** A collection the owner keeps: add and remove its elements by reference, where the owner may be changed */
class CollectionResource<T : DatabaseEntity>(private val values: DatabaseEntities<T>, private val owner: Entity) {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): List<T> = values.toList()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Suppress("UNCHECKED_CAST")
    fun add(body: String): Any {
        (owner as? DatabaseEntity)?.assertUpdateAccess()
        val element = Json.transport(body, values.entityType!!.kotlin).find<T>()
        values.add(element)
        return element
    }

    @DELETE
    @Path("{id}")
    fun remove(@PathParam("id") id: String): Response {
        (owner as? DatabaseEntity)?.assertUpdateAccess()
        values.remove(values.firstOrNull { it.id == id } ?: throw NotFoundException("No $id"))
        return Response.ok().build()
    }
}
