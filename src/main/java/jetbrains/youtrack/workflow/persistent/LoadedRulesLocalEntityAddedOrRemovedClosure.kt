/*
 * Predicate true when any requirement of the rule is named after the type of the entity's
 * underlying persistent entity.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.model.Rule
import kotlinx.dnq.XdEntity

internal class LoadedRulesLocalEntityAddedOrRemovedClosure(private val entity: XdEntity) : (Rule) -> Boolean {
    override fun invoke(rule: Rule): Boolean {
        return rule.requirements.any { it.name == entity.entity.type }
    }
}
