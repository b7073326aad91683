/*
 * Builds a scheduled stateless rule. Base visitor fields are filled first, then a required cron
 * expression and two optional flags. Last comes an issue provider built from the required "search"
 * property, which may be either a query string or a script function.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.workflow.model.Event
import jetbrains.youtrack.workflow.model.IssuesProvider
import jetbrains.youtrack.workflow.model.SearchBasedIssueProvider
import jetbrains.youtrack.workflow.model.StatelessOnScheduleRule
import jetbrains.youtrack.workflow.model.StatelessRule
import org.graalvm.polyglot.Value

class OnScheduleRuleVisitor : StatelessRuleVisitor("onSchedule") {
    override fun createRule(jsRule: Value, ctx: ObjectVisitor.VisitingContext): StatelessRule =
        StatelessOnScheduleRule(ctx.scriptFullName, Event.CRON)

    override fun visit(jsRule: Value, ctx: ObjectVisitor.VisitingContext): StatelessRule {
        val rule = super.visit(jsRule, ctx) as StatelessOnScheduleRule
        rule.cronExp = jsRule.getRequiredProperty<String>(ctx.toFqn("cron"), "string", String::class.java)
        // Unlike cron, these two flags are looked up by their plain names without ctx.toFqn, and
        // an absent value becomes false.
        rule.silent = jsRule.getProperty<Boolean>("muteUpdateNotifications", "boolean", Boolean::class.java) ?: false
        rule.modifyUpdatedProperties =
            jsRule.getProperty<Boolean>("modifyUpdatedProperties", "boolean", Boolean::class.java) ?: false

        rule.withIssuesProvider(findIssueProvider(rule, jsRule))

        return rule
    }

    /**
     * The lookup accepts only String or Value. A String goes to the query-string provider
     * constructor, and anything else is cast to Value and passed to the function-based
     * constructor.
     */
    private fun findIssueProvider(rule: StatelessOnScheduleRule, jsRule: Value): IssuesProvider =
        when (val search = jsRule.getRequiredProperty<Any>("search", "string|function", String::class.java, Value::class.java)) {
            is String -> SearchBasedIssueProvider(search)
            else -> SearchBasedIssueProvider(search as Value)
        }
}
