/*
 * Checks that cloning a project copies its workflow rule attachments along with each rule's
 * enabled flag. Two rules are attached to the source project and b is disabled there. The clone's
 * rule list is then compared both to the expected map and to the source's list.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowProjectCloneHandlerTest {
    private fun rule(name: String) = name to """
        exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: '$name', action: function(ctx) {} });
    """

    @Test
    fun `a cloned project has the source's rules attached, enabled as they were`() {
        // The "lib" module exports no rule, so it never shows up in the rule lists compared below.
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(TestHost.unique("clone-"), rule("a"), rule("b"), "lib" to "exports.x = 1;")).json
        val source = TestHost.project().xdId
        request("POST", "admin/workflows/${workflow["id"].asText()}/projects", """{"id": "$source"}""")
        // Rule b is picked by name, so the test does not depend on the order of the imported
        // rules.
        request("POST", "admin/projects/$source/workflowRules/${workflow["rules"].first { it["name"].asText() == "b" }["id"].asText()}", """{"enabled": false}""")
        val shortName = TestHost.unique("CLONE")
        val clone = request("POST", "admin/projects/$source/clone", """{"shortName": "$shortName"}""").json["id"].asText()
        fun rules(project: String) = request("GET", "admin/projects/$project/workflowRules").json.associate { it["rule"]["name"].asText() to it["enabled"].asBoolean() }
        // b must stay disabled in the clone, not fall back to enabled.
        assertEquals(mapOf("a" to true, "b" to false), rules(clone))
        // The comparison with the source also catches rules present in one project only.
        assertEquals(rules(source), rules(clone))
    }
}
