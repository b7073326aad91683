// Stand-in for the host product's route of the usages of a custom field, as shown before the field is deleted:
// `GET /api/admin/customFieldSettings/customFields/{name}/usages` lists what every usages analyzer reports.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.rest.CustomFieldUsageWithProjectField
import jetbrains.charisma.customfields.rest.CustomFieldUsagesAnalyzer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/customFieldSettings/customFields/{name}/usages")
class FieldUsagesResource {
    @Autowired(required = false)
    var analyzers: List<CustomFieldUsagesAnalyzer> = emptyList()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@PathParam("name") name: String): Any {
        val prototype = XdCustomFieldPrototype.findPrototype(name) ?: throw NotFoundException("No field $name")
        return analyzers.flatMap { it.getUsages(prototype) }.map { usage ->
            Json.describe(usage, 0) + ((usage as? CustomFieldUsageWithProjectField)?.getProjectField()
                ?.let { mapOf("projectField" to mapOf("id" to it.id, "project" to it.xdEntity.project.shortName, "field" to it.xdEntity.prototype.name)) }.orEmpty())
        }
    }
}
