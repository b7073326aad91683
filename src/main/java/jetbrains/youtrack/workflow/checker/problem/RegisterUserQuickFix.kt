/*
 * Quick fix that creates a user for a missing login. It shows the login HTML-escaped in bold and
 * is offered only to users with the create-user permission.
 */
package jetbrains.youtrack.workflow.checker.problem

import java.util.UUID
import jetbrains.charisma.user.UserUtil
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix
import webr.framework.function.HtmlStringUtil

class RegisterUserQuickFix(private val login: String) : QuickFix {
    override val description: String
        get() = localizer.localizedMsg("RegisterUserQuickFix.Create_User_with_Login_{0}", "<span class=\"bold\">${HtmlStringUtil.html(login)}</span>")

    override fun apply() {
        // Skips creation if the login already exists, so applying the fix twice still makes one
        // user.
        if (XdUser.findUser(login) == null) {
            UserUtil.findOrCreateAndImport(login, "", UUID.randomUUID().toString(), login)
        }
    }

    override fun isAccessible(user: XdUser) = user.hasPermission(Permission.CREATE_USER)
}
