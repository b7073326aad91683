/*
 * Reports that no user group exists with the required name. The group name also goes to
 * NoSuchValueProblem as the expected value. The key, the message and a single fix that creates the
 * group all come from that one name.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix
import jetbrains.youtrack.workflow.requirement.TypeRequirement

class NoSuchUserGroupProblem(project: XdProject,
                             typeRequirement: TypeRequirement?,
                             entityValueResolver: EntityValueResolver?,
                             val groupName: String) : NoSuchValueProblem(project, typeRequirement, entityValueResolver, groupName) {

    /**
     * The key is built from the group name, which is the same string given to the base class as
     * the expected value.
     */
    override val problemKey: String
        get() = "userGroup_$groupName"

    override val message: String
        get() = localizer.localizedMsg("NoSuchUserGroupProblem.Create_new_UserGroup_with_name_{0}", groupName)

    /**
     * Each read returns a new list holding one fix that creates a group with this name.
     */
    override val quickFixes: Iterable<QuickFix>
        get() = listOf(CreateUserGroupQuickFix(groupName))

}
