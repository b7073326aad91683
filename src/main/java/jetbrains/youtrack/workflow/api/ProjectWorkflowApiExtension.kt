/*
 * Adds workflow-visible properties and a field lookup to projects. Most members return a stored
 * project property unchanged. The notification email is asked of the notification provider, and an
 * IllegalArgumentException from it is turned into null. The field lookup delegates to
 * XdProjectCustomField with this project passed along as the scope.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.api.notifications.getNotificationProvider
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiSince
import jetbrains.youtrack.core.annotations.ApiVisualIgnore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The email address that is used to send notifications for the project.\n" +
        "If a 'From' address is not set for the project, the default 'From' address for the YouTrack server is returned.\n" +
        "@example\nif (issue.becomesReported) {\n" +
        "  const lastRelatedEmails = issue.fields['Last message related emails'];\n" +
        "  lastRelatedEmails?.split(' ')?.forEach(function (email) {\n" +
        "    if (email?.equalsIgnoreCase(issue.project.notificationEmail)) {\n" +
        "      const allRelatedEmails = issue.fields['All related emails'];\n" +
        "      if (!allRelatedEmails) {\n        issue.fields['All related emails'] = email;\n" +
        "      } else if (!(allRelatedEmails.split(' ').has(email))) {\n" +
        "        issue.fields['All related emails'] = allRelatedEmails + ' ' + email;\n      }\n" +
        "    }\n" +
        "  });\n" +
        "  issue.fields['Last message related emails'] = null;\n" +
        "}")
@ApiVisualIgnore
fun XdProject.getNotificationEmail() =
    try {
        // The provider is obtained anew on each call, and the inferred return type is nullable
        // because of the catch branch below.
        getNotificationProvider().getFromEmailFor(this)
    } catch (ignored: IllegalArgumentException) {
        // An IllegalArgumentException from the provider becomes a null address rather than an
        // error, so script callers must handle null.
        null
    }
@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("The name of the project.")
fun XdProject.getName(): String = name

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("Returns the custom field in the project with the specified name.")
@ApiDocReturns("The custom field with the specified name.")
@ApiVisualIgnore
fun XdProject.findFieldByName(
    @ApiDoc("The name of the custom field.") name: String?
): XdProjectCustomField? {
    // A null name short-circuits to null before any lookup; otherwise both the name and this
    // project go to findProjectCustomField, whose nullable result is returned as is.
    return name?.let { XdProjectCustomField.findProjectCustomField(it, this) }
}

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiSince("2017.4.38235")
@ApiDoc("A UserGroup object that contains the users and members of groups who are assigned to the project team.")
fun XdProject.getTeam(): XdUserGroup = team

@ApiMethod(scopes = [ApiScope.WORKFLOW])
@ApiDoc("If the project is currently archived, this property is `true`.")
fun XdProject.isArchived(): Boolean = archived
