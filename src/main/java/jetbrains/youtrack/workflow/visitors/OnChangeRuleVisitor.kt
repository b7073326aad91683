package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.StatelessRule
import org.graalvm.polyglot.Value

/** Visits `onChange` rules: they handle the event sent before a transaction is flushed */
class OnChangeRuleVisitor : StatelessRuleVisitor("onChange") {
    override fun createRule(jsRule: Value, ctx: VisitingContext): StatelessRule = StatelessRule(ctx.scriptFullName, Event.BEFORE_FLUSH)
}
