/*
 * Maps a refused connection to a remote host into an HTTP 400 JSON ApiError, and registers the
 * mapper both as a JAX-RS provider and as a Spring service.
 */
package jetbrains.charisma.workflow.gaprest

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper
import jetbrains.youtrack.service.ConnectionToRemoteHostNotAllowedException

import org.springframework.stereotype.Service

@Provider
@Service
open class ConnectionToRemoteHostNotAllowedYouTrackGapExceptionMapper : ExceptionMapper<ConnectionToRemoteHostNotAllowedException>, YouTrackGapExceptionMapper {

    override fun toResponse(exception: ConnectionToRemoteHostNotAllowedException): Response {
        // The exception's own message becomes the description, and a fixed I/O error text is used
        // when that message is null.
        return jsonResponse(400).entity(
                ApiError("io_error", "Requests to selected host are not allowed", exception.message
                        ?: "I/O Error occurred")
        ).build()
    }
}
