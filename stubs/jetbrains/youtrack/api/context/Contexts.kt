// Stand-in for the host product's contexts of searches and commands: the user, and the issues and projects a
// command is applied to.
package jetbrains.youtrack.api.context

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

interface IContext {
    val user: XdUser
}

interface ISearchContext : IContext

interface ICommandContext : IContext {
    val selectedIssues: Iterable<XdIssue>
    var selectedProjects: Collection<XdProject>
    /** The selected projects */
    val projects: Collection<XdProject>
    val canUpdateSelectedIssues: Boolean

    fun allSelectedIssues(predicate: (XdIssue) -> Boolean): Boolean
    fun allSelectedProjects(predicate: (XdProject) -> Boolean): Boolean
}
