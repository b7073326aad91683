/*
 * Exercises the per-project rule endpoints: removing one rule's attachment, toggling a rule's
 * enabled flag, and detaching the whole workflow. Each rule appends its own name to the
 * description of a new issue. The description of an issue created afterwards therefore shows which
 * rules actually ran.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class ProjectWorkflowRulesResourceTest {
    /**
     * A null description counts as empty, so with only rule b active a fresh issue gets exactly
     * "b", and with a and b both active it would get both names.
     */
    private fun rule(name: String) = name to """
        exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: '$name',
          action: function(ctx) { ctx.issue.description = (ctx.issue.description || '') + '$name'; } });
    """

    @Test
    fun `rules of an attached workflow are detached, disabled and enabled one by one in a project`() {
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(TestHost.unique("rules-"), rule("a"), rule("b"))).json
        // The second project only proves that the usages of the workflow list every attachment;
        // the later steps touch the first project alone.
        val (one, two) = listOf(TestHost.project(), TestHost.project()).map { it.xdId }
        listOf(one, two).forEach { request("POST", "admin/workflows/${workflow["id"].asText()}/projects", """{"id": "$it"}""") }
        assertEquals(setOf(one, two), request("GET", "admin/workflows/${workflow["id"].asText()}/usages").json.map { it["project"]["id"].asText() }.toSet())
        val (a, b) = workflow["rules"].map { it["id"].asText() }
        fun rules() = request("GET", "admin/projects/$one/workflowRules").json.associate { it["rule"]["name"].asText() to it["enabled"].asBoolean() }
        // Each call creates a new issue, so the description reflects the rules active at that
        // moment.
        fun description() = request("POST", "issues", """{"project": {"id": "$one"}, "summary": "s"}""").json["description"].asText()

        assertEquals(200, request("DELETE", "admin/projects/$one/workflowRules/$a").status)
        request("POST", "admin/projects/$one/workflowRules/$b", """{"enabled": false}""")
        assertEquals(mapOf("b" to false), rules())
        // With a removed and b disabled, no action runs and the description node is JSON null,
        // which Jackson's asText renders as "null".
        assertEquals("null", description())
        request("POST", "admin/projects/$one/workflowRules/$b", """{"enabled": true}""")
        assertEquals(mapOf("b" to true), rules())
        assertEquals("b", description())

        assertEquals(200, request("DELETE", "admin/projects/$one/workflows/${workflow["id"].asText()}").status)
        // Detaching the workflow also drops b's remaining attachment, so the project lists no
        // rules at all.
        assertEquals(emptyMap(), rules())
    }
}
