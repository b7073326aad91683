// Stand-in for the host product's issue filters.
package jetbrains.youtrack.persistent.issue

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueKey
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issueNumberProvider
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

fun excludeDraftsAndDeletedInMemory(issues: Iterable<XdIssue>): Iterable<XdIssue> = issues.filter { !it.isDraft && !it.deleted && !it.isRemoved }

/** After an issue moved to another project: the key it had is kept in its trace, and it takes its key in the new project */
fun resetProjectData(issue: XdIssue, isDraft: Boolean, isNew: Boolean, noKeyInProject: Boolean) {
    val old = (issue.entity as jetbrains.exodus.database.TransientEntity).snapshot
    val oldProject = old.getLink("project")?.toXd<XdProject>()
    if (!isNew && oldProject != null && issue.projectTrace.asSequence().none { it.project == oldProject }) {
        issue.projectTrace.add(XdIssueKey.new { project = oldProject; numberInProject = old.getProperty("numberInProject") as Long? ?: 0 })
    }
    issue.numberInProject = if (noKeyInProject) issueNumberProvider.next(issue.project)
    else issue.projectTrace.asSequence().first { it.project == issue.project }.numberInProject
}
