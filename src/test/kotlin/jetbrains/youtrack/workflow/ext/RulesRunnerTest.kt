/*
 * Drives the rules runner through REST. On-change rules run on save or on removal and are skipped
 * when their guard is false. Rules that keep enabling each other stop with the cycle error. An
 * Article rule sees the old and new summary. A failing check() or required() call refuses the
 * change with structured error fields. rule() wraps a body into an onChange rule for Issue or
 * another entity type, with the workflow module in scope. create() posts a new issue, or an
 * article when given another path.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RulesRunnerTest {
    /**
     * body is spliced into the options object after title, so it must be a comma-separated list of
     * properties. target selects the entities type.
     */
    private fun rule(body: String, target: String = "Issue") = """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        var workflow = require('@jetbrains/youtrack-scripting-api/workflow');
        exports.rule = entities.$target.onChange({ title: 'Rule', $body });
    """

    private fun create(project: XdProject, summary: String, path: String = "issues") =
        request("POST", path, """{"project": {"id": "${project.xdId}"}, "summary": "$summary"}""")

    @Test
    fun `on-change rules run when an issue is saved or removed, not where their guard is false`() {
        val project = TestHost.project()
        TestHost.install(project, TestHost.unique("rules-"),
            "seen" to rule("guard: function(ctx) { return ctx.issue.summary.indexOf('go') === 0; }, action: function(ctx) { ctx.issue.description = 'seen'; }"),
            "removed" to rule("runOn: { change: false, removal: true }, action: function(ctx) { ctx.issue.description = 'removed'; }"))
        assertEquals("seen", create(project, "go").json["description"].asText())
        val stay = create(project, "stay").json
        // "stay" fails the seen guard, and the removal rule does not run on change, so the
        // description stays null.
        assertTrue(stay["description"].isNull)
        assertEquals("removed", request("DELETE", "issues/${stay["idReadable"].asText()}").json["description"].asText())
    }

    @Test
    fun `rules that keep enabling each other stop with the module's cycle message`() {
        val project = TestHost.project()
        // each rule fires once per issue, and the later ones run first: one round a rule, more rounds than allowed
        val chain = (13 downTo 1).map { k ->
            "c${20 - k}" to rule("guard: function(ctx) { return /#${k - 1}$/.test(ctx.issue.summary); }, action: function(ctx) { ctx.issue.summary += '#$k'; }")
        }
        TestHost.install(project, TestHost.unique("chain-"), *chain.toTypedArray())
        val reply = create(project, "chain#0")
        assertEquals(400, reply.status)
        assertEquals("A cycle in workflow rules was detected. Contact your system administrator", reply.json["error_description"].asText())
    }

    @Test
    fun `an article rule runs when an article is saved`() {
        val project = TestHost.project()
        TestHost.install(project, TestHost.unique("articles-"), "stamp" to rule(
            "guard: function(ctx) { return ctx.article.isChanged('summary'); }, action: function(ctx) { ctx.article.fields.required('summary'); ctx.article.content = 'was ' + ctx.article.oldValue('summary'); }", "Article"))
        val article = create(project, "first", "articles").json
        assertEquals("was null", article["content"].asText())
        assertEquals("was first", request("POST", "articles/${article["id"].asText()}", """{"summary": "second"}""").json["content"].asText())
    }

    @Test
    fun `a failed check or a missing required field refuses the change with the module's error`() {
        val project = TestHost.project()
        // Severity keeps a fixed name because the rule's requirement names it literally, while the
        // phase field gets a unique name.
        request("POST", "admin/customFieldSettings/customFields", """{"name": "Severity", "type": "enum", "values": ["Low", "High"]}""")
        val phase = TestHost.unique("Phase")
        request("POST", "admin/customFieldSettings/customFields", """{"name": "$phase", "type": "enum", "values": ["Open", "Done"]}""")
        listOf("Severity", phase).forEach { request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$it"}}""") }
        val workflow = TestHost.unique("checks-")
        // The state machine starts issues in Open, which has one transition, finish. Its
        // transitions appear in the refusal reply.
        TestHost.install(project, workflow,
            "phase" to "exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.stateMachine({ title: 'Phase', fieldName: '$phase', " +
                "states: { Open: { initial: true, transitions: { finish: { targetState: 'Done' } } }, Done: { transitions: {} } } });",
            "check" to rule("guard: function(ctx) { return ctx.issue.summary === 'bad'; }, action: function(ctx) { workflow.check(false, 'No {0} issues', 'bad'); }"),
            "required" to rule("guard: function(ctx) { return ctx.issue.summary === 'urgent'; }, action: function(ctx) { ctx.issue.fields.required(ctx.Severity, 'Say how bad'); }, " +
                "requirements: { Severity: { type: entities.EnumField.fieldType, name: 'Severity' } }"))
        val check = create(project, "bad")
        assertEquals(400, check.status)
        // error_rule_name is "<workflow>/<rule>". A failed check reports the type "assert", and a
        // required field reports "require".
        assertEquals(listOf("No bad issues", "$workflow/check", "assert"), listOf("error_description", "error_rule_name", "error_workflow_type").map { check.json[it].asText() })
        val required = create(project, "urgent")
        assertEquals(400, required.status)
        assertEquals(listOf("Say how bad", "Severity", "$workflow/required", "require"),
            listOf("error_description", "error_field", "error_rule_name", "error_workflow_type").map { required.json[it].asText() })
        // error_transitions lists finish, the only transition out of the initial Open state.
        assertEquals(listOf("finish"), required.json["error_transitions"].map { it.asText() })
        // Both creations were refused, so the project has no issue number 1.
        assertEquals(404, request("GET", "issues/${transactional { project.shortName }}-1").status)
    }
}
