// Stand-in for the host product's sign-in: a request acts as the user its HTTP basic auth names (the password is
// not checked), root by default.
package jetbrains.youtrack.host

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import java.util.Base64
import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class UserFilter : Filter {
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        val login = (request as HttpServletRequest).getHeader("Authorization")?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
            ?.let { String(Base64.getDecoder().decode(it.substring(6).trim())).substringBefore(':') } ?: "root"
        val user = XdUser.findByLogin(login) ?: return (response as HttpServletResponse).sendError(401, "Unknown user $login")
        principalManager.runAs(user) { chain.doFilter(request, response) }
    }
}
