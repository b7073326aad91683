// Stand-in for the host product's security of issues: the current user's permissions in them.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security

object issueSecurity {
    /** Whether the current user may update the fields of the issue that need the access */
    fun canUpdateFields(issue: XdIssue, access: Permission): Boolean = security.hasPermission(loggedInUser, access)
}
