// Stand-in for the host product's denormalized comments of issues.
package jetbrains.youtrack.persistent.comment

import jetbrains.youtrack.core.persistent.issue.XdIssue

val XdIssue.denormalizedComments: String? get() = entity.getBlobString("denormalizedComments")
