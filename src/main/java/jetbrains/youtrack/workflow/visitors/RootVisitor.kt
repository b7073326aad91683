/*
 * Entry visitor for a workflow script's root object. It reads the exported "rule" property, checks
 * its target against the supported set, and hands the rule to the visitor registered under
 * "target:<target>". If the root has no rule property at all, it returns null instead of throwing.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.Rule
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable

class RootVisitor : ObjectVisitor<Rule, Scriptable>(setOf("\$root\$")) {
    override fun visit(o: Scriptable, ctx: VisitingContext): Rule? {
        val rule = o.getProperty("rule", "Object", Any::class.java) ?: return null
        if (rule !is NativeObject) throw constructException(ctx.ruleName,
                localizer.localizedMsg("WorkflowRuleConstructor.Rule_should_export_a_property_called_rule_see_workflow_documentation_for_details"))
        // Lowercasing makes the target check case-insensitive, so "Issue" becomes "issue".
        val target = rule.getRequiredProperty(ctx.toFqn("target"), "string", String::class.java).toLowerCase()
        if (target !in TARGETS) {
            throw LocalizedLogicException(LocalizationObject("RootVisitor.Unsupported_target_{0}_Supported_targets_are{1}_case_insensitive", arrayOf(target, TARGETS.joinToString())))
        }

        // The dispatch key is built from the validated target, so with the current TARGETS only
        // "target:issue" can be reached.
        return ctx.visit("target:$target", rule) as Rule
    }

    companion object {
        private val TARGETS = setOf("issue")
    }
}
