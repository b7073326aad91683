// Stand-in for the host product's project clone route: `POST /api/admin/projects/{id}/clone` with
// `{"name": ..., "shortName": ...}` makes a new project with the source's custom fields, then calls the modules'
// clone handlers in the order of their prerequisites.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.project.ProjectCloneHandler
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/projects/{id}/clone")
class ProjectCloneResource {
    @Autowired(required = false)
    var handlers: List<ProjectCloneHandler> = emptyList()

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun clone(@PathParam("id") id: String, json: String): Any {
        if (!security.hasPermission(loggedInUser, Permission.UPDATE_PROJECT)) throw ForbiddenException("Access denied")
        val source = findProject(id)
        val body = Json.map(json)
        val shortName = body["shortName"] as? String ?: throw BadRequestException("shortName is required")
        val target = XdProject.new {
            name = body["name"] as? String ?: shortName
            this.shortName = shortName
            leader = loggedInUser
            team = XdUserGroup.new { name = "$shortName Team" }
        }
        source.fields.toList().forEach { field ->
            when (field) {
                is XdBundleProjectCustomField -> XdBundleProjectCustomField.new { bundle = field.bundle }
                is XdUserProjectCustomField -> XdUserProjectCustomField.new()
                is XdGroupProjectCustomField -> XdGroupProjectCustomField.new()
                else -> XdProjectCustomField.new()
            }.apply {
                project = target
                prototype = field.prototype
                canBeEmpty = field.canBeEmpty
            }
        }
        handlers.sortedBy { it.prerequisites }.forEach { it.clone(source, target) }
        return mapOf("id" to target.xdId, "shortName" to target.shortName)
    }
}
