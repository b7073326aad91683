/*
 * Checks which rule definitions the workflow import accepts. import zips the given scripts under a
 * fresh prefixed package name and uploads them. rule wraps an expression with the entities
 * require. The first test expects 201 and a reported type for each rule. The second expects
 * plain-object rules with an unknown target, or a ruleType the target lacks, to be refused with an
 * error message.
 */
package jetbrains.youtrack.workflow.visitors

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.upload
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowObjectVisitorTest {
    private fun import(vararg scripts: Pair<String, String>) = upload("admin/workflows/import", TestHost.zip(TestHost.unique("visited-"), *scripts))

    private fun rule(expression: String) = "var entities = require('@jetbrains/youtrack-scripting-api/entities');\nexports.rule = $expression;"

    @Test
    fun `rules of articles, SLA policies and requirements with field types load`() {
        val reply = import(
            "article" to rule("entities.Article.onChange({ title: 'Article', action: function(ctx) {} })"),
            "sla" to rule("entities.Issue.sla({ title: 'SLA' })"),
            "comment" to rule("entities.IssueComment.action({ title: 'Quote', command: 'quote', action: function(ctx) {} })"),
            "required" to rule("""entities.Issue.onChange({ title: 'Required', action: function(ctx) {}, requirements: {
                Estimate: { type: entities.Field.integerType }, Fix: { type: entities.ProjectVersion.fieldType, name: 'Fix versions', multi: true } } })"""))
        assertEquals(201, reply.status, reply.body)
        // An article onChange gives StatelessRule, sla gives SlaPolicy, and an IssueComment action
        // gives StatelessActionRule. Requirements leave a rule's type as StatelessRule.
        assertEquals(mapOf("article" to "StatelessRule", "sla" to "SlaPolicy", "comment" to "StatelessActionRule", "required" to "StatelessRule"),
            reply.json["rules"].associate { it["name"].asText() to it["type"].asText() })
    }

    @Test
    fun `an unknown target or a rule type the target does not support is refused`() {
        // The object literal names target and ruleType itself instead of using an entities
        // factory.
        val unknown = import("r" to rule("{ target: 'Spaceship', ruleType: 'onChange', action: function(ctx) {} }"))
        assertTrue("Entity type is unknown: Spaceship" in unknown.json["error_description"].asText(), unknown.body)
        // The onSchedule settings are otherwise complete, so only the Article target makes the
        // rule unsupported.
        val unsupported = import("r" to rule("{ target: 'Article', ruleType: 'onSchedule', cron: '0 0 0 * * ?', search: '', action: function(ctx) {} }"))
        assertTrue("Unsupported rule type onSchedule for Article" in unsupported.json["error_description"].asText(), unsupported.body)
    }
}
