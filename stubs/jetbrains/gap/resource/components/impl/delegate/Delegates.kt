// Stand-in for the host product's REST resources of single values.
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.components.ElementOwner
import jetbrains.gap.resource.components.ElementResource
import jetbrains.gap.resource.components.ReadOnlyList
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.SubResources
import javax.ws.rs.WebApplicationException
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KProperty1

/** A single value: read it, update it from what a request provides, reach its sub-resources */
open class SingleValueWithSubResources<T : Entity>(private val value: T) : Resource<T>, ElementResource<T>(value, object : ElementOwner<T> {
    override fun checkUpdate() {}
    override fun checkDelete(element: T): Unit = throw WebApplicationException(405)
    override fun remove(element: T) {}
}) {
    @Path("{path}")
    fun getSubResource(@PathParam("path") path: String): Any = SubResources.of(value, path)
}

class SingleValueResourceFactory : ResourceFactory

/** The elements of a read-only collection property of the parent, and each of them by id */
class ReadOnlySequenceWithSubResources<P : Entity, V>(parent: P, property: KProperty1<P, V>) {
    private val values = ReadOnlyList((property.get(parent) as Iterable<*>).toList())

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): List<Any?> = values.get()

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any = values.element(id)
}
