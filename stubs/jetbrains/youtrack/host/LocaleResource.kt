// Stand-in for the host product's server locale setting: changing the locale runs the translators.
package jetbrains.youtrack.host

import jetbrains.youtrack.api.l10n.ITranslator
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.util.Locale
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("admin/locale")
class LocaleResource {
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get() = mapOf("locale" to localizer.getServerLocale().toLanguageTag())

    /** Changes the server's locale, `{"locale": "de"}`, and tells each translator, in their order */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun change(json: String): Any {
        if (!security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)) throw ForbiddenException("Access denied")
        val to = Locale.forLanguageTag(Json.map(json)["locale"] as String? ?: throw BadRequestException("locale is required"))
        val from = localizer.getServerLocale()
        localizer.setServerLocale(to)
        ServiceLocator.context.getBeansOfType(ITranslator::class.java).values.sortedBy { it.getOrdinal() }.forEach { it.toLocale(from, to) }
        return get()
    }
}
