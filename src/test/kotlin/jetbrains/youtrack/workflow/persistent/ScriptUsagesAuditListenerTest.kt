/*
 * Checks the security audit lines written when workflow rules are attached, disabled, enabled,
 * added and detached. audit redirects stderr while a block runs and keeps the text after the "
 * INFO security - " marker. The test imports a workflow and then makes each change in turn. The
 * first three lines are compared in order. The lines from the re-import and the detach are
 * compared as sets within their groups.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals

class ScriptUsagesAuditListenerTest {
    /** The security log lines written while the block runs */
    private fun audit(block: () -> Unit): List<String> {
        // The original stream is kept and restored in finally, so a failing block does not leave
        // stderr redirected.
        val err = System.err
        val captured = ByteArrayOutputStream()
        System.setErr(PrintStream(captured, true))
        try {
            block()
        } finally {
            System.setErr(err)
        }
        // Lines without the marker are dropped, and the prefix is cut so only the message is
        // compared.
        return captured.toString().lines().filter { " INFO security - " in it }.map { it.substringAfter(" INFO security - ") }
    }

    @Test
    fun `attaching, disabling, enabling and detaching a rule and a new rule in an attached workflow write audit lines`() {
        val name = TestHost.unique("audited-")
        val source = """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'Rule', action: function(ctx) {} });
        """
        // The import happens before audit starts, so its own lines are not captured.
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(name, "rule" to source)).json
        val project = TestHost.project()
        val projectName = jetbrains.youtrack.core.transactional { project.name }
        val rule = workflow["rules"][0]["id"].asText()
        val lines = audit {
            request("POST", "admin/workflows/${workflow["id"].asText()}/projects", """{"id": "${project.xdId}"}""")
            // Disabling is logged as a detach and enabling as an attach, giving the second and
            // third lines.
            request("POST", "admin/projects/${project.xdId}/workflowRules/$rule", """{"enabled": false}""")
            request("POST", "admin/projects/${project.xdId}/workflowRules/$rule", """{"enabled": true}""")
            // Re-importing under the same name with an extra rule writes two lines for it. One
            // names the rule only as "added"; the other uses the full name/added form.
            TestHost.upload("admin/workflows/import", TestHost.zip(name, "rule" to source, "added" to source))
            request("DELETE", "admin/projects/${project.xdId}/workflows/${workflow["id"].asText()}")
        }
        assertEquals(listOf("attached to project: $projectName", "detached from project $projectName", "attached to project $projectName")
            .map { "Script [$name/rule] $it" }, lines.take(3))
        assertEquals(setOf("Script [added] added and attached to projects: $projectName", "Script [$name/added] attached to project: $projectName"), lines.subList(3, 5).toSet())
        // Detaching the workflow writes one line for each of its two rules.
        assertEquals(setOf("rule", "added").map { "Script [$name/$it] detached from project $projectName" }.toSet(), lines.drop(5).toSet())
    }
}
