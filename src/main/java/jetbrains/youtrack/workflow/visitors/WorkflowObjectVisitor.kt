/*
 * Checks a script's exported rule object before it becomes a Rule. The object must be a polyglot
 * Value, its target must name an entity type that workflow access control knows, and its ruleType
 * must be allowed for that target. The Rule itself comes from ctx.visit for that rule type, and
 * this visitor then stamps it with the target.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.visitors.TopLevelVisitor
import jetbrains.youtrack.scripts.ydata.customFieldsAccessControl
import jetbrains.youtrack.workflow.model.Rule
import org.graalvm.polyglot.Value

class WorkflowObjectVisitor : ObjectVisitor<Rule, Any>(
    setOf("rule")
), TopLevelVisitor {
    override val priority = Int.MAX_VALUE

    override fun visit(
            o: Any,
            ctx: VisitingContext
    ): Rule {
        if (o !is Value) {
            throw constructException(
                    ctx.scriptFullName,
                    localizer.localizedMsg(
                            "WorkflowRuleConstructor.Rule_should_export_a_property_called_rule_see_workflow_documentation_for_details"
                    )
            )
        }
        val target = o.getRequiredProperty<String>(ctx.toFqn("target"), "string")
        // A target that is well formed but unknown, such as a misspelled type name, is rejected
        // here before the rule type is checked.
        if (customFieldsAccessControl.getYClazz(target, AccessControlDomain.WORKFLOW) == null) {
            throw constructException(
                    ctx.scriptFullName,
                    "Incorrect value of `target` attribute. Entity type is unknown: $target"
            )
        }

        // Only "Issue" and "Article" have wider sets; any other known target, for example "User",
        // allows only "action".
        val validTypes = when (target) {
            "Issue" -> ISSUE_RULE_TYPES
            "Article" -> ARTICLE_RULE_TYPES
            else -> GENERAL_RULE_TYPES
        }

        val ruleType = o.getRequiredProperty<String>(ctx.toFqn("ruleType"), "string")
        if (!validTypes.contains(ruleType)) {
            throw constructException(
                    ctx.scriptFullName,
                    "Unsupported rule type $ruleType for $target. Supported types are: ${validTypes.joinToString()}"
            )
        }

        // The cast throws ClassCastException if the visit for ruleType yields something other than
        // a Rule; targetType is set afterwards, so it always holds the target validated above.
        val result = ctx.visit(ruleType, o) as Rule
        result.targetType = target
        return result
    }
}
