// Stand-in for the host product's SLA policies: the part of the host that builds them is not here, so an `sla`
// rule loads as a policy that handles no event.
package jetbrains.youtrack.host

import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.EventContext
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.visitors.RuleVisitor
import org.graalvm.polyglot.Value

class SlaPolicy(name: String) : Rule(name) {
    override val shortTypeName = "sla"
    override fun doHandle(event: Event, context: EventContext) = false
    override fun canReallyHandleEvent(event: Event, context: EventContext) = false
}

class SlaRuleVisitor : RuleVisitor<SlaPolicy>(setOf("sla")) {
    override fun createRule(jsRule: Value, ctx: VisitingContext) = SlaPolicy(ctx.scriptFullName)
}
