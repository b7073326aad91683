/*
 * Builds the issue actions offered for a set of projects by collecting each project's attached
 * applicable action rules and wrapping every rule as a WorkflowIssueAction.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.api.plugin.action.IssueActionsProvider
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.workflow.persistent.getAttachedApplicableActionRules
import jetbrains.youtrack.workflow.persistent.LoadedRulesLocal

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class WorkflowActionsProvider : IssueActionsProvider {

    @Autowired
    private lateinit var loadedRulesLocal: LoadedRulesLocal

    /**
     * distinct() keeps a rule attached to two selected projects from producing two actions; an
     * empty project list yields no actions.
     */
    override fun getActions(projects: Iterable<XdProject>): Iterable<IssueAction> = projects
            .flatMap { project -> project.getAttachedApplicableActionRules() }
            .distinct()
            .map(::WorkflowIssueAction)
}
