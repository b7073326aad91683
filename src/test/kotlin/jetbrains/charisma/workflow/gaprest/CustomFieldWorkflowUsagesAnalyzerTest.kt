/*
 * Checks that the usages of a custom field include a workflow usage only for projects where a rule
 * that names the field in its requirements is attached and enabled. The test creates an enum field
 * and adds it to two projects. It imports a one-rule workflow and attaches it to both projects. It
 * then disables the rule in the second project, so the usages must list the first project alone.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class CustomFieldWorkflowUsagesAnalyzerTest {
    @Test
    fun `a field required by a rule lists the rule's enabled attachments as its usages`() {
        val field = TestHost.unique("Used")
        request("POST", "admin/customFieldSettings/customFields", """{"name": "$field", "type": "enum", "values": ["A"]}""")
        // Two projects are needed: one keeps the rule enabled, and the other disables it to show
        // that disabled attachments are left out.
        val (one, two) = listOf(TestHost.project(), TestHost.project())
        listOf(one, two).forEach { request("POST", "admin/projects/${it.xdId}/customFields", """{"field": {"name": "$field"}}""") }
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(TestHost.unique("uses-"), "r" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({ title: 'r', action: function(ctx) {},
              requirements: { F: { type: entities.EnumField.fieldType, name: '$field' } } });
        """)).json
        listOf(one, two).forEach { request("POST", "admin/workflows/${workflow["id"].asText()}/projects", """{"id": "${it.xdId}"}""") }
        // The rule is disabled through the project's rule attachment, not the workflow, so the
        // workflow stays attached to the second project.
        request("POST", "admin/projects/${two.xdId}/workflowRules/${workflow["rules"][0]["id"].asText()}", """{"enabled": false}""")
        val usages = request("GET", "admin/customFieldSettings/customFields/$field/usages").json
        // Exactly one entry is expected, so a usage for the second project, or a second usage for
        // the first, fails the test.
        assertEquals(listOf("WorkflowCustomFieldUsage" to one.shortName), usages.map { it["\$type"].asText() to it["projectField"]["project"].asText() })
        assertEquals(field, usages[0]["customField"]["name"].asText())
    }
}
