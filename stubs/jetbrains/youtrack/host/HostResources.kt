// Stand-in for the host product's own REST surface that users need to reach the module's jobs: projects (with the
// sub-resources modules add to them), custom fields and their values, users, and issues.
package jetbrains.youtrack.host

import jetbrains.charisma.context.ContextProvider
import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.ElementOwner
import jetbrains.gap.resource.components.ElementResource
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import kotlin.reflect.KClass

private fun require(permission: Permission) {
    if (!security.hasPermission(loggedInUser, permission)) throw ForbiddenException("Access denied")
}

private fun Map<String, Any?>.string(name: String): String? = this[name] as String?

/** A project by its id or its short name */
internal fun findProject(idOrShortName: String): XdProject = XdProject.findById(idOrShortName)
    ?: XdProject.filter { it.shortName eq idOrShortName }.firstOrNull() ?: throw NotFoundException("No project $idOrShortName")

/** The project a request's `{"id"}` or `{"shortName"}` names */
internal fun findProject(ref: Map<String, Any?>): XdProject =
    findProject(ref["id"] as String? ?: ref["shortName"] as String? ?: throw BadRequestException("project id or shortName is required"))

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.obj(name: String): Map<String, Any?>? = this[name] as Map<String, Any?>?

@Component
@Path("admin/projects")
class ProjectsResource : XodusRootEntitySequenceResource(Unit, XdProject, Unit) {
    @Autowired
    lateinit var workflowProvider: WorkflowProvider

    override fun getBaseType(): KClass<out DatabaseEntity> = Project::class

    override fun assertUpdateAccess() = require(Permission.UPDATE_PROJECT)

    override fun doCreate(entity: DatabaseEntity): DatabaseEntity = super.doCreate(entity).also {
        val project = it.xdEntity as XdProject
        project.leader = loggedInUser
        project.team = XdUserGroup.new { name = "${project.name} Team" }
        if (project.shortName.isBlank()) throw BadRequestException("shortName is required")
        workflowProvider.attachAutoAttachedWorkflows(project)
        // the workflows a project template names by their short names
        (entity.transport?.get("workflows") as List<*>?).orEmpty().forEach { workflowProvider.attachWorkflow(it.toString(), project) }
    }

    override fun getElementResource(element: DatabaseEntity): Any = ProjectResource(element as Project, this)

    /** A project with the sub-resources the module adds by path, and its custom fields */
    class ProjectResource(private val project: Project, owner: ElementOwner<DatabaseEntity>) : ElementResource<DatabaseEntity>(project, owner) {
        @Path("{path}")
        @Suppress("UNCHECKED_CAST")
        fun subResource(@PathParam("path") path: String): Any {
            if (path == "customFields") return ProjectFieldsResource(project)
            val resource = ScriptingApi.pluginResources.firstOrNull { it.path == path } ?: throw NotFoundException("No $path")
            return (resource as PluginResource<Project>).invoke(project)
        }
    }

    class ProjectFieldsResource(private val project: Project) {
        @GET
        @Produces(MediaType.APPLICATION_JSON)
        fun list() = project.xdEntity.fields.asSequence().map { Views.field(it.prototype) }.toList()

        /** Attaches a custom field to the project: `{"field": {"name": ...}}` */
        @POST
        @Consumes(MediaType.APPLICATION_JSON)
        @Produces(MediaType.APPLICATION_JSON)
        fun attach(json: String): Any {
            val body = Json.map(json)
            project.assertUpdateSettingsAccess()
            val name = body.obj("field")?.string("name") ?: throw BadRequestException("field.name is required")
            val prototype = XdCustomFieldPrototype.findPrototype(name) ?: throw NotFoundException("No field $name")
            prototype.findOrCreateProjectCustomField(project.xdEntity)
            return Views.field(prototype)
        }
    }
}

@Component
@Path("admin/customFieldSettings/customFields")
class CustomFieldsResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list() = XdCustomFieldPrototype.all().asSequence().map { Views.field(it) }.toList()

    /** A field: `{"name", "type", "isMultiValue", "values": [names]}`; bundle types get a bundle with the values */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(json: String): Any {
        val body = Json.map(json)
        require(Permission.UPDATE_PROJECT)
        val name = body.string("name") ?: throw BadRequestException("name is required")
        if (XdCustomFieldPrototype.findPrototype(name) != null) throw BadRequestException("Field $name exists")
        // Takes `type` and `isMultiValue` as plain values and fills the new bundle with the given
        // values at once, while YouTrack's API takes a `fieldType` object whose id carries the
        // multiplicity, such as `enum[*]`, and keeps bundles as entities of their own.
        val prototype = XdCustomFieldPrototype.create(name, body.string("type") ?: "enum", body["isMultiValue"] == true)
        if (prototype.defaultBundle != null) (body["values"] as List<*>?).orEmpty().forEach { addValue(prototype, it.toString()) }
        return Views.field(prototype)
    }

    @POST
    @Path("{name}/values")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun addValue(@PathParam("name") name: String, json: String): Any {
        val body = Json.map(json)
        require(Permission.UPDATE_PROJECT)
        val prototype = XdCustomFieldPrototype.findPrototype(name) ?: throw NotFoundException("No field $name")
        addValue(prototype, body.string("name") ?: throw BadRequestException("name is required"))
        return Views.field(prototype)
    }

    private fun addValue(prototype: XdCustomFieldPrototype, value: String) {
        val bundle = prototype.defaultBundle ?: throw BadRequestException("${prototype.name} has no values")
        bundle.createElement(value)
    }
}

@Component
@Path("users")
class UsersResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list() = XdUser.all().asSequence().map { Views.user(it) }.toList()

    /** A user: `{"login", "fullName", "email", "permissions": [names]}` */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(json: String): Any {
        // YouTrack's own `/api/users` gives no way to create a user; this route does, and stores
        // the permission names as one comma-joined string.
        val body = Json.map(json)
        require(Permission.CREATE_USER)
        val login = body.string("login") ?: throw BadRequestException("login is required")
        if (XdUser.findByLogin(login) != null) throw BadRequestException("User $login exists")
        val permissions = (body["permissions"] as List<*>?).orEmpty().map { it.toString() }
        permissions.forEach { runCatching { Permission.valueOf(it.substringBefore(':')) }.getOrElse { throw BadRequestException("Unknown permission $it") } }
        return Views.user(XdUser.new {
            this.login = login
            fullName = body.string("fullName") ?: login
            email = body.string("email")
            this.permissions = permissions.joinToString(",")
        })
    }
}

@Component
@Path("issues")
class IssuesResource {
    companion object {
        fun find(id: String): XdIssue = (XodusDatabase.findById(id)?.takeIf { it.type == XdIssue.entityType }?.toXd<XdIssue>()
            ?: XdIssue.all().asSequence().firstOrNull { it.idReadable.equals(id, ignoreCase = true) }
            ?: throw NotFoundException("Issue $id not found")).also {
            if (!it.project.isAccessible(Operation.READ, loggedInUser) && !it.project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        }
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("id") id: String) = Views.issue(find(id))

    /** A new issue: `{"project": {"shortName" or "id"}, "summary", "description", "tags": [name], "fields": {name: value}}` */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(json: String): Any {
        val body = Json.map(json)
        val ref = body.obj("project") ?: throw BadRequestException("project is required")
        val project = findProject(ref)
        if (!project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        // No summary is required here, unlike YouTrack's API, which needs both `summary` and
        // `project` to create an issue.
        val issue = XdIssue.new {
            this.project = project
            numberInProject = issueNumberProvider.next(project)
            reporter = loggedInUser
            created = System.currentTimeMillis()
        }
        change(issue, body)
        return Views.IssueResponse(issue)
    }

    @POST
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(@PathParam("id") id: String, json: String): Any {
        val body = Json.map(json)
        val issue = find(id)
        if (!issue.project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        change(issue, body)
        return Views.IssueResponse(issue)
    }

    /** Deletes the issue logically: it stays, marked deleted */
    @DELETE
    @Path("{id}")
    fun delete(@PathParam("id") id: String): Any {
        val issue = find(id)
        if (!issue.project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        // YouTrack's `DELETE /api/issues/{id}` removes the issue, while this stub only sets
        // `deleted` and the issue stays readable.
        issue.deleted = true
        return Views.IssueResponse(issue)
    }

    private fun change(issue: XdIssue, body: Map<String, Any?>) {
        if (body.containsKey("summary")) issue.summary = body.string("summary")
        if (body.containsKey("description")) issue.description = body.string("description")
        (body["tags"] as List<*>?)?.let { names ->
            issue.tags.clear()
            names.forEach { issue.tags.add(XdIssueTag.findOrCreate(loggedInUser, it.toString())!!) }
        }
        body.obj("fields")?.forEach { (name, value) ->
            val field = getProjectCustomField(issue.project, name) ?: throw BadRequestException("No field $name in ${issue.project.shortName}")
            val prototype = field.prototype
            setFieldValue(issue, prototype, when {
                value == null -> null
                prototype.isBundleType && value is List<*> -> value.map { field.findValue(it.toString()) ?: throw BadRequestException("No value $it in $name") }
                prototype.isBundleType -> field.findValue(value.toString()) ?: throw BadRequestException("No value $value in $name")
                value is Int -> value.toLong()
                else -> value
            })
        }
        issue.updated = System.currentTimeMillis()
        issue.updatedBy = loggedInUser
    }
}

/** The JSON of the host's own entities */
object Views {
    private fun name(value: Any?): Any? = when (value) {
        is XdUser -> value.login
        is XdEntity -> value.entity.getProperty("name")
        is Iterable<*> -> value.map { name(it) }
        else -> value
    }

    fun user(user: XdUser) = mapOf("id" to user.xdId, "login" to user.login, "fullName" to user.fullName, "permissions" to user.permissionNames.sorted())

    fun field(prototype: XdCustomFieldPrototype) = mapOf(
        "id" to prototype.xdId, "name" to prototype.name, "type" to prototype.typeName, "isMultiValue" to prototype.isMultiValue,
        "values" to prototype.defaultBundle?.getSortedElements()?.map { it.name })

    /**
     * Custom fields come out as a `fields` map from field name to value, while YouTrack's API
     * gives a `customFields` list of objects with `name` and `value`, and gives only `id` and
     * `$type` unless `fields` is requested.
     */
    fun issue(issue: XdIssue) = linkedMapOf(
        "id" to issue.xdId, "idReadable" to issue.idReadable, "project" to issue.project.shortName, "summary" to issue.summary,
        "description" to issue.description, "deleted" to issue.deleted, "updatedBy" to issue.updatedBy?.login,
        "fields" to issue.project.fields.asSequence().associate { it.prototype.name to name(it.prototype.getValue(issue)) })

    /** An issue as it is after the request's transaction, with the messages rules showed */
    class IssueResponse(private val issue: XdIssue) {
        @get:com.fasterxml.jackson.annotation.JsonAnyGetter
        val values: Map<String, Any?> get() = issue(issue) + ("messages" to ContextProvider.context.messages.map { it.first })
    }
}
