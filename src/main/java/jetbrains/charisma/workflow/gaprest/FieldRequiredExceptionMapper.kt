/*
 * Turns a workflow FieldRequiredException into an HTTP 400 JSON response holding a
 * FieldRequiredApiError. It looks up the missing field among the target issue's project fields and
 * takes the transitions and move command for the issue from the current GapContext.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.persistent.GapContext
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.exodus.query.Or
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.api.workflow.exceptions.FieldRequiredException
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.getDBName

/**
 * JAX-RS picks this up as a provider for FieldRequiredException raised while handling a request.
 */
@Provider
class FieldRequiredExceptionMapper : ExceptionMapper<FieldRequiredException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: FieldRequiredException): Response {
        // Read once per call and used only to build the transitions list and the original command.
        val gapContext = GapContext.value
        val issue = exception.target
        // the project field whose prototype matches the required field by name or presentation
        val projectCustomField = issue.project.fields.firstOrNull(
                LinksEqualDecorator(
                        XdProjectCustomField::prototype.getDBName(),
                        Or(
                                PropertyEqual(XdCustomFieldPrototype::name.getDBName(), exception.fieldName),
                                PropertyEqual(XdCustomFieldPrototype::presentation.getDBName(), exception.fieldName)
                        ),
                        XdCustomFieldPrototype.entityType
                )
        )
        // Arguments are positional and must follow the constructor order. A missing rule name
        // becomes an empty string, and the field id is null when no project field matched.
        return jsonResponse(400).entity(
                FieldRequiredApiError(
                        exception.localizedMessage,
                        exception.fieldName,
                        exception.ruleFullName.orEmpty(),
                        issue.entityId.toString(),
                        issue.isDraft,
                        gapContext.getTransitions(issue.entity),
                        gapContext.getMoveCommand(issue.entity),
                        projectCustomField?.xdId
                )
        ).build()
    }
}
