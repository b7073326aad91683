/*
 * Checks the usages of a single enum value. A rule whose requirements name the value Major under
 * the field reports itself as that value's usage. Minor, which no requirement names, reports none,
 * and a value missing from the bundle answers 404.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowRuleBundleElementUsageAnalyzerTest {
    @Test
    fun `a value required by an attached rule lists the rule as its usage, another value none`() {
        val field = TestHost.unique("Grade")
        request("POST", "admin/customFieldSettings/customFields", """{"name": "$field", "type": "enum", "values": ["Major", "Minor"]}""")
        val project = TestHost.project()
        request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$field"}}""")
        // install imports and attaches in one step; the usage is reported under the script name
        // "needs-major", not the rule title 'r'.
        TestHost.install(project, TestHost.unique("grades-"), "needs-major" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({ title: 'r', action: function(ctx) {},
              requirements: { G: { type: entities.EnumField.fieldType, name: '$field', Major: {} } } });
        """)
        val usages = request("GET", "admin/customFieldSettings/customFields/$field/values/Major/usages").json
        assertEquals(listOf("WorkflowRuleBundleElementUsage" to "needs-major"), usages.map { it["\$type"].asText() to it["rule"]["name"].asText() })
        assertEquals(0, request("GET", "admin/customFieldSettings/customFields/$field/values/Minor/usages").json.size())
        // Blocker is not among the field's values, so the endpoint cannot resolve it.
        assertEquals(404, request("GET", "admin/customFieldSettings/customFields/$field/values/Blocker/usages").status)
    }
}
