/*
 * Maps an IOException raised while serving a request to an HTTP 500 JSON ApiError with a fixed
 * io_error code and description.
 */
package jetbrains.charisma.workflow.gaprest

import java.io.IOException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.gaprest.mappers.YouTrackGapExceptionMapper

@Provider
class IOExceptionMapper : ExceptionMapper<IOException>, YouTrackGapExceptionMapper {
    override fun toResponse(exception: IOException): Response {
        // The exception message, or a fallback text when it is null, goes in as the third
        // argument.
        return jsonResponse(500).entity(
                ApiError(
                        "io_error",
                        "Cannot write response body because of I/O error",
                        exception.message ?: "I/O Error occurred"
                )
        ).build()
    }
}
