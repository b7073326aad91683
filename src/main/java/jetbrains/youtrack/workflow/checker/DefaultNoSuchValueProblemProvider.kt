/*
 * Implements NoSuchValueProblemProvider under the entity type key "default". It ignores the rule
 * and builds a plain NoSuchValueProblem from the project, the requirement, the resolver and the
 * unresolved value.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.NoSuchValueProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class DefaultNoSuchValueProblemProvider : NoSuchValueProblemProvider {
    override val entityType = "default"
    override fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): NoSuchValueProblem {
        return NoSuchValueProblem(project, requirement, typeResolver, value)
    }
}
