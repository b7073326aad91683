// Stand-in for the host product's REST errors with localized messages.
package jetbrains.youtrack.gaprest.exception

import jetbrains.youtrack.core.l10n.localizer
import javax.ws.rs.BadRequestException

open class LocalizedBadRequestException(key: String, vararg args: Any?) : BadRequestException(localizer.localizedMsg(key, *args))

/** A field of a REST entity that is wrong or missing */
class LocalizedFieldException(val field: String, val entityClass: Class<*>, val error: String, key: String) : LocalizedBadRequestException(key)

fun fieldRequiredError(entityClass: Class<*>, field: String) = "${entityClass.simpleName}.$field is required"
