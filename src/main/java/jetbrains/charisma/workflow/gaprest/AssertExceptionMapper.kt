/*
 * Turns a workflow AssertException into an HTTP 400 JSON response whose body is an AssertApiError
 * carrying the message, the rule name and details of the target.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.youtrack.api.workflow.exceptions.AssertException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class AssertExceptionMapper : ExceptionMapper<AssertException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: AssertException): Response {
        val target = exception.target

        // A missing rule name or target becomes an empty string, and the draft flag is true only
        // when the target is an XdIssue that is a draft.
        return jsonResponse(400).entity(
                AssertApiError(
                        exception.localizedMessage,
                        exception.ruleFullName ?: "",
                        target?.entityId?.toString() ?: "",
                        (target as? XdIssue)?.isDraft ?: false
                )
        ).build()
    }
}
