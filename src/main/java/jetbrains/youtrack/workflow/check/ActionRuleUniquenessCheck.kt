/*
 * Checks a project for an older applicable action rule that uses the same event name as the given
 * rule. Objects that are not stateless action rules yield no problems. Otherwise, the first
 * matching rule found becomes the only reported problem.
 */
package jetbrains.youtrack.workflow.check

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.ApplicabilityCheck
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.PluggableObject
import jetbrains.youtrack.workflow.model.StatelessActionRule
import jetbrains.youtrack.workflow.persistent.getApplicableActionRulesTill
import org.springframework.stereotype.Service

@Service("actionRuleUniquenessCheck")
class ActionRuleUniquenessCheck : ApplicabilityCheck {
    override fun check(project: XdProject, pluggableObject: PluggableObject): List<ValidationProblem> {
        if (pluggableObject !is StatelessActionRule) {
            return emptyList()
        }
        // A match needs an equal event name and a strictly later update time on this rule, so of
        // two same-named rules only the newer is flagged, and equal timestamps flag neither.
        val olderConflictingActionRule = project.getApplicableActionRulesTill(pluggableObject).find { rule ->
            pluggableObject.conflictsWith(rule) && pluggableObject.isNewerThan(rule)
        }

        return if (olderConflictingActionRule != null) listOf(ActionNameIsNotUniqueProblem(olderConflictingActionRule)) else emptyList()
    }

    private fun StatelessActionRule.conflictsWith(anotherRule: StatelessActionRule) = event.name == anotherRule.event.name
    private fun StatelessActionRule.isNewerThan(anotherRule: StatelessActionRule) = xdPluginEntry.updated > anotherRule.xdPluginEntry.updated
}
