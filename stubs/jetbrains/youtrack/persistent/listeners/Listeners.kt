// Stand-in for the host product's text-update stamp of issues.
package jetbrains.youtrack.persistent.listeners

import jetbrains.youtrack.core.persistent.issue.XdIssue

val XdIssue.textUpdated: Long? get() = entity.getProperty("textUpdated") as Long?
