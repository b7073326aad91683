/*
 * Offers a quick fix that finds or creates a tag with the given name for the logged-in user and
 * shares it with everyone. The fix is shown only to users who may both create and share such
 * folders.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.workflow.checker.problem.fix.QuickFix

class CreateTagQuickFix(private val tagName: String) : QuickFix {

    override val description: String
        get() = localizer.localizedMsg("CreateTagQuickFix.Create_tag_with_name_{0}_visible_to", tagName)

    override fun apply() {
        // A null result ends the fix without sharing anything.
        val tag = XdIssueTag.findOrCreate(xdLoggedInUser, tagName) ?: return

        tag.shareWithAll()
    }

    override fun isAccessible(user: XdUser): Boolean {
        return user.hasPermission(Permission.CREATE_WATCH_FOLDER) && user.hasPermission(Permission.SHARE_WATCH_FOLDER)

    }
}
