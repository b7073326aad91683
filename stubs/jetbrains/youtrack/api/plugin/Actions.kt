// Stand-in for the host product's registry of issue actions: the actions of every IssueActionsProvider bean.
package jetbrains.youtrack.api.plugin

import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.api.plugin.action.IssueActionsProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.spring.runtime.ServiceLocator

object actionsProviders {
    private val providers: Collection<IssueActionsProvider>
        get() = ServiceLocator.context.getBeansOfType(IssueActionsProvider::class.java).values

    /** The actions of the projects, one per name */
    fun getAllIssueActions(projects: Iterable<XdProject>): List<IssueAction> =
        providers.flatMap { it.getActions(projects.distinct()) }.distinctBy { it.name }

    /** The actions of the project that apply to the issue */
    fun getApplicableActions(issue: XdIssue, project: XdProject): List<IssueAction> =
        getAllIssueActions(listOf(project)).filter { it.isApplicable(issue, project) }

    /** The actions that apply to each of the issues in its project, or with [toEach] false, to any of them */
    fun getApplicableIssueActions(issues: Iterable<XdIssue>, toEach: Boolean = true): List<IssueAction> {
        val perIssue = issues.map { getApplicableActions(it, it.project) }
        val names = perIssue.map { actions -> actions.map { it.name }.toSet() }
            .reduceOrNull { a, b -> if (toEach) a intersect b else a union b }.orEmpty()
        return perIssue.flatten().distinctBy { it.name }.filter { it.name in names }
    }
}
