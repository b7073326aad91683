// Stand-in for the host product's REST resources of entity sequences.
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ElementOwner
import jetbrains.gap.resource.components.ElementResource
import jetbrains.gap.resource.components.idOf
import jetbrains.youtrack.host.Json
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance

/** An element of a sequence resource */
@Suppress("UNCHECKED_CAST")
open class RootSequenceElementResource<T : Entity>(element: T, parent: Any) : ElementResource<T>(element, parent as ElementOwner<T>)

/** A sequence whose owner says how elements are listed, applied and deleted */
interface RootEntitySequenceResource<T : Entity> : ElementOwner<T> {
    val baseType: KClass<out T>

    fun getAll(): Sequence<T>

    /** Makes an entity of the base type from what a request provided */
    @Suppress("UNCHECKED_CAST")
    fun doApply(entity: T): T = baseType.createInstance().also { it.updateFrom(entity) } as T

    fun doDelete(entity: T)

    fun assertUpdateAccess() {}

    fun assertDeleteAccess(entity: T?) {}

    override fun checkUpdate() = assertUpdateAccess()
    override fun checkDelete(element: T) = assertDeleteAccess(element)
    override fun remove(element: T) = doDelete(element)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(): List<T> = getAll().toList()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(body: String): Any {
        assertUpdateAccess()
        return doApply(Json.transport(body, baseType))
    }

    @Path("{id}")
    fun element(@PathParam("id") id: String): Any =
        getAll().firstOrNull { idOf(it) == id }?.let { ElementResource(it, this) } ?: throw NotFoundException("No element $id")
}
