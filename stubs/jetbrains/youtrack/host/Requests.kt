// Stand-in for the host product's request handling: the user a request names (HTTP basic auth, the password is
// not checked; `root` by default), one transaction per request, flushed before the response is written so that
// a rule's failure becomes the response, and errors as JSON.
package jetbrains.youtrack.host

import jetbrains.charisma.context.ContextProvider
import jetbrains.gap.resource.error.ApiError
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.controller.BaseApplication
import mu.KLogging
import org.springframework.stereotype.Component
import java.util.Base64
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.WebApplicationException
import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider
import javax.ws.rs.ext.Providers

class RequestFilter : Filter {
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        request as HttpServletRequest
        val login = request.getHeader("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())).substringBefore(':') } ?: "root"
        val user = transactional { XdUser.findByLogin(login) }
        if (user == null) {
            (response as HttpServletResponse).sendError(401, "Unknown user $login")
            return
        }
        ContextProvider.reset()
        jetbrains.charisma.persistent.GapContext.reset()
        val store = TransientStoreContainer.store
        BaseApplication.processing(request) {
            principalManager.runAs(user) {
                store.beginSession()
                try {
                    chain.doFilter(request, response)
                } finally {
                    store.endSession()
                    issueNumberProvider.committed()
                }
            }
        }
    }
}

/** Commits the request's transaction before the response is written; a failure is mapped to the response */
@Provider
@Component
class TransactionResponseFilter : ContainerResponseFilter {
    companion object : KLogging()

    @Context
    lateinit var providers: Providers

    override fun filter(request: ContainerRequestContext, response: ContainerResponseContext) {
        // entities are written as JSON unless the resource says otherwise
        if (response.hasEntity() && response.entity.let { it !is java.io.File && it !is java.io.InputStream && it !is javax.ws.rs.core.StreamingOutput && it !is String && it !is ByteArray }) {
            response.headers.putSingle("Content-Type", MediaType.APPLICATION_JSON)
        }
        val session = TransientStoreContainer.store.threadSession ?: return
        if (response.status >= 400) {
            session.revert()
            return
        }
        try {
            session.commit()
        } catch (e: Exception) {
            // mappers read the failed changes (the issue of a required field), so they run before the revert
            @Suppress("UNCHECKED_CAST")
            val mapped = try {
                (providers.getExceptionMapper(e.javaClass) as ExceptionMapper<Exception>?)?.toResponse(e) ?: ErrorMapper().toResponse(e)
            } finally {
                session.revert()
            }
            response.status = mapped.status
            response.headers.putSingle("Content-Type", MediaType.APPLICATION_JSON)
            response.entity = mapped.entity
        }
    }
}

/** Business-rule failures are 400, HTTP errors keep their status, anything else is 500 */
@Provider
@Component
class ErrorMapper : ExceptionMapper<Exception> {
    companion object : KLogging()

    override fun toResponse(exception: Exception): Response {
        val (status, error) = when (exception) {
            is WebApplicationException -> exception.response.status to exception.response.statusInfo.reasonPhrase
            is SecurityException -> 403 to "Forbidden"
            is LogicException, is IllegalArgumentException -> 400 to "Bad Request"
            else -> 500 to "Server Error"
        }
        if (status >= 500) logger.error(exception) { "Request failed" }
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE)
            .entity(ApiError(error, exception.localizedMessage ?: exception.toString())).build()
    }
}
