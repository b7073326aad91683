/*
 * Offers a quick fix that creates a user group with the given name, available only to users who
 * may create user groups.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix

class CreateUserGroupQuickFix(private val groupName: String) : QuickFix {

    override val description: String
        get() = localizer.localizedMsg("CreateUserGroupQuickFix.Create_new_UserGroup_{0}", groupName)

    override fun apply() {
        // Checking first stops apply from adding a second group when one with this name already
        // exists.
        if (XdUserGroup.find(groupName) == null) {
            XdUserGroup.new(groupName)
        }
    }

    override fun isAccessible(user: XdUser): Boolean {
        return user.hasPermission(Permission.CREATE_USERGROUP)
    }
}
