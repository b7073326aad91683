/*
 * Defines how a provider builds the validation problem for a required value that cannot be
 * resolved. entityType is the key naming the kind of entity a provider handles.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.ValidationProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement

interface NoSuchValueProblemProvider {
    val entityType: String

    fun createProblem(rule: Rule, project: XdProject, requirement: TypeRequirement, typeResolver: EntityValueResolver, value: String): ValidationProblem
}
