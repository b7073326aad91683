/*
 * Checks two ways workflows get attached to projects. A workflow with autoAttach set is attached
 * to projects created afterwards. A project created with a workflows list is attached to a
 * workflow named by the part of its package name after the common prefix.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowProviderImplTest {
    @Test
    fun `a workflow marked auto-attach is attached to each new project`() {
        val name = TestHost.unique("auto-")
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(name, "noop" to """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'Noop', action: function(ctx) {} });
        """)).json["id"].asText()
        request("POST", "admin/workflows/$workflow", """{"autoAttach": true}""")
        val shortName = TestHost.unique("AUTO")
        val project = request("POST", "admin/projects", """{"name": "$shortName", "shortName": "$shortName"}""").json["id"].asText()
        // The filter keeps only this workflow's name, so other workflows attached to the new
        // project don't affect the result.
        assertEquals(listOf(name), request("GET", "admin/projects/$project/workflows").json.map { it["workflow"]["name"].asText() }.filter { it == name })
    }

    @Test
    fun `a workflow is attached by its short name`() {
        val shortName = TestHost.unique("named-")
        // The package is named "@jetbrains/youtrack-workflow-<shortName>", and the project request
        // below uses only <shortName>.
        TestHost.upload("admin/workflows/import", TestHost.zip("@jetbrains/youtrack-workflow-$shortName"))
        val project = TestHost.unique("NAMED")
        val id = request("POST", "admin/projects", """{"name": "$project", "shortName": "$project", "workflows": ["$shortName"]}""").json["id"].asText()
        // There is no filter here, so the project must list exactly this one workflow.
        assertEquals(listOf("@jetbrains/youtrack-workflow-$shortName"), request("GET", "admin/projects/$id/workflows").json.map { it["workflow"]["name"].asText() })
    }
}
