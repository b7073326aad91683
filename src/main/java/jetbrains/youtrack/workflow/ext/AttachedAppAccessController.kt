/*
 * Decides whether a user may change an app by checking the projects the app is attached to. Reads
 * always pass. Other operations are refused with a localized message that names each non-archived
 * attached active project on which the user lacks that operation.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.l10n.getLocalizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.scripts.persistent.PackageAccessController
import jetbrains.youtrack.scripts.persistent.getAttachedActiveProjects
import org.springframework.stereotype.Service

@Service
class AttachedAppAccessController : PackageAccessController {

    override fun getAccessMessage(pkg: XdPlugin, user: XdUser, operation: Operation): String? {
        if (operation == Operation.READ) {
            // read operation is always allowed
            return null
        }
        // Archived projects are skipped, so an app attached only to archived projects passes.
        val attachedProjectsToTest = getAttachedActiveProjects(pkg).filterNot { it.archived }
        if (attachedProjectsToTest.isEmpty())
            return null
        val failedProjects = attachedProjectsToTest.filter { !it.isAccessible(operation, user) }
        if (failedProjects.isEmpty()) {
            return null
        } else {
            // The failing project names are joined with the default comma separator.
            return getLocalizer()
                    .localizedMsg("App.Can_t_change_app_{0}_because_it_s_attached_to_projects_that_you_can_t_update_{list_of_projects}", pkg.name, failedProjects.joinToString { it.name })
        }
    }

}
