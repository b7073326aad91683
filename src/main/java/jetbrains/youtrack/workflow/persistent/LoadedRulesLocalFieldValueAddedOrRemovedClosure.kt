/*
 * Predicate matching rules whose Issue requirement has a field named in names, typed with a name
 * in typeNames, whose type values contain valueName.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.TypeRequirement

internal class LoadedRulesLocalFieldValueAddedOrRemovedClosure(private val typeNames: Set<String>, private val names: Set<String>, private val valueName: String?) : (Rule) -> Boolean {
    override fun invoke(rule: Rule): Boolean {
        val issueTypeReq: TypeRequirement? = rule.requirements.firstOrNull { it.name == "Issue" }
        // Null fields or null type values count as no match.
        return issueTypeReq?.fields?.any { (it.type.name in typeNames && (it.name in names && (it.type.values?.contains(valueName) ?: false))) }
                ?: false
    }
}
