// Stand-in for the host product's context of a command: the user and the issues the command is applied to.
package jetbrains.youtrack.context

import jetbrains.youtrack.api.context.ICommandContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security

class CommandContext(override val user: XdUser, override val selectedIssues: List<XdIssue> = emptyList()) : ICommandContext {
    override var selectedProjects: Collection<XdProject> = selectedIssues.map { it.project }.distinct()

    override val projects: Collection<XdProject> get() = selectedProjects

    override val canUpdateSelectedIssues: Boolean get() = security.hasPermission(user, Permission.UPDATE_ISSUE)

    override fun allSelectedIssues(predicate: (XdIssue) -> Boolean) = selectedIssues.all(predicate)

    override fun allSelectedProjects(predicate: (XdProject) -> Boolean) = selectedProjects.all(predicate)
}
