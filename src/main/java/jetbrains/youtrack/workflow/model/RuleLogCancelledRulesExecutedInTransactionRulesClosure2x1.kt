/*
 * Formats a pluggable object as its fully qualified name followed by its short type name in
 * parentheses, for example "name (on-change)".
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.scripts.model.PluggableObject

internal object RuleLogCancelledRulesExecutedInTransactionRulesClosure2x1 : (PluggableObject) -> CharSequence {
    override fun invoke(pluggableObject: PluggableObject): CharSequence = "${pluggableObject.fqName} (${pluggableObject.shortTypeName})"
}
