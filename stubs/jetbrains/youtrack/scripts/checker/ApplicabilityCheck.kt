// Stand-in for the host product's checks of whether a loaded object applies to a project, and their problems.
package jetbrains.youtrack.scripts.checker

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.checker.problem.ValidationProblem
import jetbrains.youtrack.scripts.model.PluggableObject

interface ApplicabilityCheck {
    fun check(project: XdProject, pluggableObject: PluggableObject): List<ValidationProblem>
}
