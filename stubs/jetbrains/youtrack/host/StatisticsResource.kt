// Stand-in for the host product's usage statistics page: the features used and the state providers' figures.
package jetbrains.youtrack.host

import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import org.springframework.stereotype.Component
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/statistics")
class StatisticsResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(): Map<String, Any> {
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)) throw ForbiddenException("Access denied")
        return mapOf("features" to statisticsService.counts.mapValues { it.value.get() }, "state" to statisticsService.state())
    }
}
