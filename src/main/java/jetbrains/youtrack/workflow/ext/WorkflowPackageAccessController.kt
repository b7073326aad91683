/*
 * Decides whether a user may perform an operation on a workflow package, returning a localized
 * refusal message, or null to allow it. Reads are always allowed; other operations are refused if
 * the user can't perform them on any unarchived project the package is attached to.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.charisma.main.isEmpty
import jetbrains.youtrack.api.l10n.getLocalizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.scripts.persistent.PackageAccessController
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.persistence.getProjects

import org.springframework.stereotype.Service

@Service
class WorkflowPackageAccessController : PackageAccessController {

    override fun getAccessMessage(pkg: XdScriptPackage, user: XdUser, operation: Operation): String? {
        if (operation == Operation.READ) {
            return null
        }
        // Archived projects are dropped, so a package attached only to archived projects is
        // allowed.
        val attachedToProjects: Iterable<XdProject> = pkg.getProjects().filterNot { it.archived }
        if (attachedToProjects.isEmpty()) {
            return null
        }
        val noAccessProjects = attachedToProjects.filter { !it.isAccessible(operation, user) }
        // The message gets the lowercased operation name, the package name and the inaccessible
        // project names joined with ", ".
        return if (noAccessProjects.isEmpty()) null else getLocalizer().localizedMsg("Workflow.Can_t_{update}_workflow_{1}_becase_it_s_attached_to_projects_that_you_can_t_update_{list_of_projects}",
                operation.name.toLowerCase(),
                pkg.name,
                noAccessProjects.joinToString { it.name }
        )
    }
}
