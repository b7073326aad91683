/*
 * Rule types allowed per target: issues allow five, articles two, every other target only
 * "action".
 */
package jetbrains.youtrack.workflow.visitors

internal val ISSUE_RULE_TYPES = setOf(
        "onChange", "action", "onSchedule", "stateMachine", "sla"
)

internal val ARTICLE_RULE_TYPES = setOf(
        "onChange", "action"
)

internal val GENERAL_RULE_TYPES = setOf(
        "action"
)
