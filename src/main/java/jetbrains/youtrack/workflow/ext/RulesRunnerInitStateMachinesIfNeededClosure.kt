/*
 * A property reference that reads an issue's project when invoked.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal val RulesRunnerInitStateMachinesIfNeededClosure = XdIssue::project
