package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.workflow.model.StatelessRule
import org.graalvm.polyglot.Value

/**
 * Base of the visitors of rules without states: a guard, a required action, and for on-change rules
 * the events they run on (`runOn.change`, on by default, and `runOn.removal`).
 */
abstract class StatelessRuleVisitor(key: String) : RuleVisitor<StatelessRule>(setOf(key)) {
    override fun visit(jsRule: Value, ctx: VisitingContext): StatelessRule {
        val rule = super.visit(jsRule, ctx)
        rule.guard = findGuard(jsRule, ctx.toFqn("guard"))
        rule.action = findAction(jsRule, ctx.toFqn("action"))
            ?: throw RulePropertyException(ctx.toFqn("action"), "function", arrayOf(Value::class.java), null,
                if (jsRule.hasMember("action")) EmptyValue.NULL else EmptyValue.UNDEFINED)
        val runOn = jsRule.getProperty<Value>(ctx.toFqn("runOn"), "Object", Value::class.java)
        rule.runOnChange = runOn?.getProperty<Boolean>(ctx.toFqn("runOn.change"), "boolean", Boolean::class.java) ?: true
        rule.runOnRemoval = runOn?.getProperty<Boolean>(ctx.toFqn("runOn.removal"), "boolean", Boolean::class.java) ?: false
        return rule
    }
}
