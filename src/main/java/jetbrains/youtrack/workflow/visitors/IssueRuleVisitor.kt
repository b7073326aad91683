/*
 * Sends an issue-target rule object to the visitor registered under its ruleType, after checking
 * that type against a fixed set. Unknown types raise a localized loading error that names the
 * rule.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.Rule
import org.mozilla.javascript.NativeObject

private val RULE_TYPES = setOf("onChange", "action", "onSchedule", "stateMachine")

class IssueRuleVisitor : ObjectVisitor<Rule, NativeObject>(setOf("target:issue")) {
    override fun visit(no: NativeObject, ctx: VisitingContext): Rule {
        val ruleType: String = no.getRequiredProperty(ctx.toFqn("ruleType"), "string", String::class.java)

        if (RULE_TYPES.contains(ruleType)) {
            // The object is passed on unchanged and without a path suffix, so nested lookups keep
            // the current path.
            return ctx.visit(ruleType, no) as Rule
        } else {
            throw (constructException(ctx.ruleName, localizer.localizedMsg("RootVisitor.Unsupported_rule_type_{0}_Supported_types_are_stateless_stateMachine_action_scheduledAction", ruleType)))
        }
    }
}
