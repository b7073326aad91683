// Stand-in for the host product's check before it unloads an idle hosted instance:
// `GET /api/admin/hosted/autoUnload` answers whether every restrictor allows it.
package jetbrains.youtrack.host

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/hosted/autoUnload")
class HostedAutoUnloadResource {
    @Autowired(required = false)
    var restrictors: List<HostedAutoUnloadRestrictor> = emptyList()

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get() = mapOf("canAutoUnload" to restrictors.all { it.canAutoUnload() })
}
