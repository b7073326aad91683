// Stand-in for the host product's REST resource of an issue's custom fields: each field of the issue's project,
// as the host's entity of its kind or as the entity an IssueCustomFieldPostProcessor bean puts in its place;
// a request changes the field's value through its `value` property, and the rest through the entity's updateFrom.
// The host's own changes of an issue set a state-machine field's value through the StateMachineProvider bean.
package jetbrains.youtrack.host

import jetbrains.charisma.customfields.common.DatabaseSingleValueIssueCustomField
import jetbrains.charisma.customfields.common.MultiValueIssueCustomField
import jetbrains.charisma.customfields.common.SimpleIssueCustomField
import jetbrains.charisma.customfields.common.restEntityOf
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.plugin.StateMachineProvider
import jetbrains.charisma.customfields.rest.IssueCustomField
import jetbrains.charisma.customfields.rest.IssueCustomFieldPostProcessor
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.components.SubResources
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

/**
 * Sets the value of an issue's field, as the host's own changes of an issue do: the value of a field that a state
 * machine drives is reached by the machine's event that leads to it, through the StateMachineProvider bean
 */
fun setFieldValue(issue: XdIssue, prototype: XdCustomFieldPrototype, value: Any?) {
    val provider = ServiceLocator.getBean(StateMachineProvider::class.java)
    if (issue.isNew || value !is XdField || !provider.hasStateMachine(issue.project, prototype)) return prototype.setValue(issue, value)
    provider.setValueWithStateMachine(issue, prototype, listOf(value)) {
        "${prototype.name} can't be set to ${value.name}: no transition of ${provider.getStateMachineName(issue.project, prototype)} " +
            "leads there from ${provider.getLocalizedState(issue, prototype)}"
    }
}

@Component
@Path("issues/{id}/customFields")
class IssueCustomFieldsResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun list(@PathParam("id") id: String): Any = fields(IssuesResource.find(id))

    /** A field by its id (the id of the project's field) or its name */
    @GET
    @Path("{fieldId}")
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("id") id: String, @PathParam("fieldId") fieldId: String): Any = field(IssuesResource.find(id), fieldId)

    @Path("{fieldId}/{path}")
    fun subResource(@PathParam("id") id: String, @PathParam("fieldId") fieldId: String, @PathParam("path") path: String): Any =
        SubResources.of(field(IssuesResource.find(id), fieldId), path)

    /** Changes the field from what the request provides: `{"value": ...}` (a reference `{"id"}` or `{"name"}` for entity values) and the rest */
    @POST
    @Path("{fieldId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(@PathParam("id") id: String, @PathParam("fieldId") fieldId: String, body: String): Any {
        val issue = IssuesResource.find(id)
        if (!issue.project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        val field = field(issue, fieldId)
        val that = Json.transport(body, field::class)
        val values = that.transport!!
        @Suppress("UNCHECKED_CAST")
        if ("value" in values) when (field) {
            is DatabaseSingleValueIssueCustomField<*> -> (field as DatabaseSingleValueIssueCustomField<DatabaseEntity>).value = values["value"]?.let { reference(field, it) }
            is MultiValueIssueCustomField -> field.value = (values["value"] as List<*>? ?: emptyList<Any>()).map { reference(field, it!!) }
            else -> (field as IssueCustomField<Any>).value = values["value"]
        }
        field.updateFrom(that)
        issue.updated = System.currentTimeMillis()
        issue.updatedBy = loggedInUser
        return field
    }

    private fun fields(issue: XdIssue): List<IssueCustomField<*>> {
        val processors = ServiceLocator.context.getBeansOfType(IssueCustomFieldPostProcessor::class.java).values
        val rest = XodusDatabase.wrap(Issue::class.java, issue.entity)
        return issue.project.fields.asSequence().map { projectField ->
            val field = XodusDatabase.wrap(ProjectCustomField::class.java, projectField.entity)
            val prototype = projectField.prototype
            val plain = when {
                !prototype.isBundleType -> SimpleIssueCustomField(rest, field)
                prototype.isMultiValue -> MultiValueIssueCustomField(rest, field)
                else -> DatabaseSingleValueIssueCustomField<DatabaseEntity>(rest, field)
            }
            processors.firstOrNull { it.isAcceptable(plain) }?.postProcess(plain) ?: plain
        }.toList()
    }

    private fun field(issue: XdIssue, fieldId: String) =
        fields(issue).firstOrNull { it.id == fieldId || it.name.equals(fieldId, true) } ?: throw NotFoundException("No field $fieldId in ${issue.idReadable}")

    /** The value a reference names: `{"id": ...}`, or `{"name": ...}` / `{"login": ...}` among the field's values */
    private fun reference(field: IssueCustomField<*>, value: Any): DatabaseEntity {
        val ref = value as? Map<*, *> ?: throw BadRequestException("A reference {\"id\"} or {\"name\"} expected for ${field.name}")
        val entity = (ref["id"] as String?)?.let { XodusDatabase.findById(it)?.toXd<XdEntity>() }
            ?: (ref["name"] ?: ref["login"])?.let { field.projectCustomField.xdEntity.findValue(it.toString()) }
            ?: throw BadRequestException("No value $ref in ${field.name}")
        return restEntityOf(entity)
    }
}
