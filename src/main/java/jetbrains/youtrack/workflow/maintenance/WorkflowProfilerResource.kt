/*
 * REST resource under admin/maintenance/workflowProfiler for querying, starting, downloading and
 * stopping workflow profiling. Every endpoint first calls assertAccess, which is expected to rely
 * on canAccess, so only users holding ADMIN_UPDATE_APP get through. The start, dump and stop
 * actions are also written to the security log. The profiler is resolved through ServiceLocator by
 * the bean name workflowProfiler.
 */
package jetbrains.youtrack.workflow.maintenance

import javax.servlet.http.HttpServletResponse
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.api.rest.HttpDataExportTrait
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Service

@Service
@RestInternal
@Path("admin/maintenance/workflowProfiler")
@Produces(MediaType.APPLICATION_JSON)
open class WorkflowProfilerResource : Resource<WorkflowProfilerInfo>, HttpDataExportTrait, Secured {

    companion object : KSecurityLogging()

    /**
     * The getter looks the bean up on every access instead of caching it.
     */
    private val workflowProfiler: WorkflowProfiler
        get() = ServiceLocator.getBean("workflowProfiler") as WorkflowProfiler

    @GET
    fun get() = run {
        assertAccess()
        WorkflowProfilerInfo().apply {
            profiling = workflowProfiler.getProfiling()
        }
    }

    @POST
    @Path("/start")
    fun start() {
        assertAccess()
        securityLogger.info("Starting profiling workflow")
        workflowProfiler.startProfiling()
    }

    @GET
    @Path("/dump")
    fun dump(@Context response: HttpServletResponse) {
        assertAccess()
        securityLogger.info("Dumping workflow profile")
        // The profile is built before any headers are set, so if profiling was never started the
        // exception is thrown before the response is touched.
        val result = workflowProfiler.dump()
        // Sent as an attachment named by getFileName with an application/text type, although the
        // body is JSON text.
        noCache(response).withUtf8().withMime("application/text")
                .withAttachment(workflowProfiler.getFileName())
        response.outputStream.write(result.toByteArray())
    }

    @POST
    @Path("/stop")
    fun clear(@QueryParam("clear") clear: Boolean?) {
        assertAccess()
        // A missing clear parameter means the collected data is kept.
        val clearv = clear ?: false
        securityLogger.info("Clearing workflow profile. Clear data: $clearv")
        workflowProfiler.stop(clearv)
    }

    /**
     * Access requires the logged-in user to hold the ADMIN_UPDATE_APP permission.
     */
    override fun canAccess() = security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
}
