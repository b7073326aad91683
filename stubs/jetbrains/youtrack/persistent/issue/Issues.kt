// Stand-in for the host product's issue filters.
package jetbrains.youtrack.persistent.issue

import jetbrains.youtrack.core.persistent.issue.XdIssue

fun excludeDraftsAndDeletedInMemory(issues: Iterable<XdIssue>): Iterable<XdIssue> = issues.filter { !it.isDraft && !it.deleted && !it.isRemoved }
