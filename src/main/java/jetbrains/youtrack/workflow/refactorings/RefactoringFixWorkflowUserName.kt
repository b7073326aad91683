/*
 * One-time refactoring that sets the workflow user's full name to a localized message, then marks
 * itself applied.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser

class RefactoringFixWorkflowUserName : XdRefactoring() {
    override fun apply() {
        val xdUser = XdWorkflowUser.get()
        // The name comes from a message key through the localizer, not from a fixed string.
        val newName = localizer.localizedMsg("WorkflowUser.YouTrack_Workflow")
        xdUser.fullName = newName
        markApplied()
    }

}
