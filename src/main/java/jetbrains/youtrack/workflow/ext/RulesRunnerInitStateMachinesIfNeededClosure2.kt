/*
 * Builds a log message naming the issue whose initial states are set.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.persistent.issue.XdIssue

internal class RulesRunnerInitStateMachinesIfNeededClosure2(private val issue: XdIssue) :
    () -> String {
    override fun invoke(): String {
        return "Set initial states for issue ${issue.idReadable}"
    }
}
