// Stand-in for the host product's route of the usages of a bundle value, as shown before the value is deleted:
// `GET /api/admin/customFieldSettings/customFields/{name}/values/{value}/usages` lists what every analyzer reports.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.complex.common.BundleElementUsagesAnalyzer
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/customFieldSettings/customFields/{name}/values/{value}/usages")
class BundleElementUsagesResource {
    @Autowired(required = false)
    var analyzers: List<BundleElementUsagesAnalyzer> = emptyList()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@PathParam("name") name: String, @PathParam("value") value: String): Any {
        val prototype = XdCustomFieldPrototype.findPrototype(name) ?: throw NotFoundException("No field $name")
        val element = prototype.defaultBundle?.findElement(value) ?: throw NotFoundException("No value $value in $name")
        return analyzers.flatMap { it.getUsages(element) }.filter { it.isAccessible() }.map { Json.describe(it, 0) + ("value" to it.value?.name) }
    }
}
