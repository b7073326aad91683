// Stand-in for the host product's actions of plug-ins: named actions a user applies to an entity from a menu,
// by a command or over REST, and the beans that provide them for issues.
package jetbrains.youtrack.api.plugin.action

import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity

interface EntityAction {
    val name: String
    val title: String?
    /** The input the action asks the user for, if any */
    val userInputDeclaration: UserInputDeclaration?

    fun isApplicable(entity: XdEntity, project: XdProject): Boolean
    fun execute(entity: XdEntity, project: XdProject)
    fun execute(entity: XdEntity, project: XdProject, parameter: Any?)
}

interface IssueAction : EntityAction

interface IssueActionsProvider {
    fun getActions(projects: Iterable<XdProject>): Iterable<IssueAction>
}
