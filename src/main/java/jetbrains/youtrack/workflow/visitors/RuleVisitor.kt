/*
 * Builds a Rule from a script's exported object. createRule, supplied by each subclass, makes the
 * rule. visit then reads the optional title, target and requirements, and subclasses read further
 * properties after calling it. findAction and findGuard turn script function properties into
 * Action and Guard objects that run the function on a PluginSandboxObject wrapping the event
 * context.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.model.Action
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.sandbox.PluginSandboxObject
import jetbrains.youtrack.scripts.visitors.RequirementsVisitor
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Guard
import jetbrains.youtrack.workflow.model.Rule
import org.graalvm.polyglot.Value

/**
 * Base of the visitors that build a rule from the object a script exports: its title, its requirements,
 * and the script functions of its guards and actions.
 */
abstract class RuleVisitor<T : Rule>(keys: Set<String>) : ObjectVisitor<T, Value>(keys) {
    abstract fun createRule(jsRule: Value, ctx: VisitingContext): T

    override fun visit(jsRule: Value, ctx: VisitingContext): T {
        val rule = createRule(jsRule, ctx)
        rule.title = jsRule.getProperty<String>(ctx.toFqn("title"), "string", String::class.java)
        // With no target given, requirements are checked against "Issue".
        val target = jsRule.getProperty<String>(ctx.toFqn("target"), "string", String::class.java) ?: "Issue"
        // The requirements object may be absent; RequirementsVisitor gets null then.
        rule.requirements = RequirementsVisitor.visit(jsRule.getProperty<Value>(ctx.toFqn("requirements"), "Object", Value::class.java), ctx, target)
        return rule
    }

    /**
     * Gives null when the property holds no function, so callers decide whether a missing action
     * is an error.
     */
    protected fun findAction(o: Value, fqn: String): Action? = o.getProperty<Value>(fqn, "function", Value::class.java)?.let { function ->
        object : Action {
            override fun action(context: EventContext) {
                function.execute(PluginSandboxObject(context))
            }
        }
    }

    protected fun findGuard(o: Value, fqn: String): Guard? = o.getProperty<Value>(fqn, "function", Value::class.java)?.let { function ->
        object : Guard {
            // A boolean result is used as it is, and any other result passes unless it is null. A
            // guard returning 0 or an empty string therefore passes, since only booleans and null
            // are tested.
            override fun guard(context: EventContext): Boolean =
                function.execute(PluginSandboxObject(context)).let { if (it.isBoolean) it.asBoolean() else !it.isNull }
        }
    }
}
