// Stand-in for the host product's user service.
package jetbrains.charisma.service

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.security

object userService {
    val root: XdUser get() = security.rootUser
}
