package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.XdQuery

/**
 * Supplies a query, not a loaded list, of one project's issues.
 */
interface IssuesProvider {
    /**
     * Get the query for issues of a given project
     */
    fun getIssuesQuery(project: XdProject): XdQuery<XdIssue>
}
