/*
 * Event context for a scheduled run on an issue; the project is taken from the issue, and the
 * caller's ruleStarted value is exposed to scripts.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.persistent.issue.XdIssue

/**
 * Context passed to scheduled events processors
 */
class ScheduledEventContext(issue: XdIssue, rule: Rule, ruleStarted: Long): EventContext(issue, rule) {
    @PluginSandbox val ruleStarted: Long = ruleStarted
}
