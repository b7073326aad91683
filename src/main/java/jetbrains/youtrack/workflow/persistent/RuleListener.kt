package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.model.Rule

/**
 * Listener for rule lifecycle events.
 */
interface RuleListener {
    fun addedRule(rule: Rule)
    fun removedRule(rule: Rule)
}
