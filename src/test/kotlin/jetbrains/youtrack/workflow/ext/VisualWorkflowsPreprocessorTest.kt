/*
 * Checks that a workflow package carrying a model.json visual model gets rules compiled from it at
 * import. The rules are compiled again when the model-transformation listener runs. A model the
 * compiler rejects still imports, but with no rules. model() builds a one-rule model whose action
 * writes the given text into the issue description, so the description shows which compiled
 * version is running.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import jetbrains.youtrack.workflow.refactorings.VisualWFModelTransformationApplicationStateListener
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class VisualWorkflowsPreprocessorTest {
    private fun model(text: String) =
        """{"rules": [{"name": "stamp", "title": "Stamp", "guard": "ctx.issue.summary === 'go'", "action": "ctx.issue.description = '$text';"}]}"""

    @Test
    fun `a visual model is compiled into rules at import and again at start, and the rules run`() {
        val project = TestHost.project()
        val name = TestHost.unique("visual-")
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(name, "model.json" to model("imported"))).json
        // The imported workflow lists the rule named in the model.
        assertEquals(listOf("stamp"), workflow["rules"].map { it["name"].asText() })
        request("POST", "admin/workflows/${workflow["id"].asText()}/projects", """{"id": "${project.xdId}"}""")
        val create = """{"project": {"id": "${project.xdId}"}, "summary": "go"}"""
        assertEquals("imported", request("POST", "issues", create).json["description"].asText())
        // a model of an older version, as the start finds it, is migrated and compiled again
        transactional { XdPlugin.find(name)!!.model = model("restarted") }
        transactional { TestHost.host.context.getBean(VisualWFModelTransformationApplicationStateListener::class.java).changed() }
        assertEquals("restarted", request("POST", "issues", create).json["description"].asText())
    }

    @Test
    fun `a model the compiler refuses is imported without rules`() {
        // A rule of type sla with an empty action is refused by the compiler. The import still
        // returns 201, but with an empty rules array.
        val model = """{"rules": [{"name": "late", "type": "sla", "action": ""}]}"""
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(TestHost.unique("visual-"), "model.json" to model))
        assertEquals(201, workflow.status)
        assertEquals(0, workflow.json["rules"].size())
    }
}
