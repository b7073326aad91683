/*
 * Reports that an issue ID required by a workflow could not be found. The message and the key both
 * embed the ID, and the check counts as global.
 */
package jetbrains.youtrack.workflow.checker.problem

import jetbrains.youtrack.api.l10n.localizer

class NoSuchIssueProblem(val issueId: String?) : ValidationProblem() {
    override val message: String
        get() = localizer.localizedMsg("NoSuchIssueProblem.Required_issue_with_id_{0}_not_found", issueId)

    override val global: Boolean
        get() = true

    /**
     * A null ID gives the key "issue_null".
     */
    override val problemKey: String
        get() = "issue_$issueId"
}
