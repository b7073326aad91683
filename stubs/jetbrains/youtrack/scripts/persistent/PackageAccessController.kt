// Stand-in for the host product's access check of app changes: each controller may refuse a change with a message.
package jetbrains.youtrack.scripts.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface PackageAccessController {
    fun getAccessMessage(pkg: XdPlugin, user: XdUser, operation: Operation): String?
}

/** Refuses the change of the app when a controller gives a message */
fun XdPlugin.assertAccess(operation: Operation) {
    ServiceLocator.context.getBeansOfType(PackageAccessController::class.java).values
        .firstNotNullOfOrNull { it.getAccessMessage(this, loggedInUser, operation) }?.let { throw SecurityException(it) }
}
