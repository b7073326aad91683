// Stand-in for the host product's access to the HTTP request a REST call is served for.
package jetbrains.youtrack.gaprest.filters

import jetbrains.youtrack.spring.controller.BaseApplication
import javax.servlet.http.HttpServletRequest

val gapRequest: HttpServletRequest? get() = if (BaseApplication.isInsideRequestProcessing()) BaseApplication.getRequest() else null
