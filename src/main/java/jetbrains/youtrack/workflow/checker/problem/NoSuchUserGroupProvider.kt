/*
 * Spring service that binds the XdUserGroup entity type to NoSuchEntityProblemProvider. Its
 * createProblem turns the unresolved value into a NoSuchUserGroupProblem, where the value becomes
 * the group name.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.NoSuchEntityProblemProvider
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import org.springframework.stereotype.Service

@Service
class NoSuchUserGroupProvider : NoSuchEntityProblemProvider(XdUserGroup) {
    override fun createProblem(rule: Rule,
                               project: XdProject,
                               requirement: TypeRequirement,
                               typeResolver: EntityValueResolver,
                               value: String): NoSuchUserGroupProblem {
        // The rule is dropped, and the value becomes the group name that drives the problem's key,
        // message and fix.
        return NoSuchUserGroupProblem(project, requirement, typeResolver, value)
    }
}
