// Stand-in for the host product's route of one custom field of a project, with what the modules' plug-ins add to it:
// `GET /api/admin/projects/{id}/customFields/{name}`.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.complex.common.projectFieldOf
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPluginExtension
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/projects/{id}/customFields/{name}")
class ProjectFieldResource {
    @Autowired(required = false)
    var extensions: List<ProjectCustomFieldPluginExtension> = emptyList()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("id") id: String, @PathParam("name") name: String): Any {
        val project = findProject(id)
        if (!project.isAccessible(Operation.READ, loggedInUser)) throw ForbiddenException("Access denied")
        val field = projectFieldOf(getProjectCustomField(project, name) ?: throw NotFoundException("No field $name in ${project.shortName}"))
        return Json.describe(field, 1) + mapOf("plugins" to extensions.map { it.get(field) }.filter { it.isAccessible }.map { Json.describe(it as Entity, 0) })
    }
}
