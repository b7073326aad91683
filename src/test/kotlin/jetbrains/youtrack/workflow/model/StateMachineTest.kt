/*
 * Checks state-machine rules through the REST routes. machine creates a project with its state
 * fields and installs the given stateMachine config. It also defines log, which appends text to
 * the description, so the order in which actions ran can be read back. issue creates an issue,
 * command sends a command query, and read fetches the description or a custom field. Three tests
 * cover a single machine with a guard, per-type machines, and a timed transition.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class StateMachineTest {
    /** A project with the state fields, and the machine attached to it */
    private fun machine(rule: String, vararg fields: Pair<String, String>): String {
        val project = TestHost.project()
        fields.forEach { (name, values) ->
            request("POST", "admin/customFieldSettings/customFields", """{"name": "$name", "type": "state", "values": [$values]}""")
            request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$name"}}""")
        }
        TestHost.install(project, TestHost.unique("machine-"), "machine" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            function log(text) { return function(ctx) { ctx.issue.description = (ctx.issue.description || '') + text; }; }
            exports.rule = entities.Issue.stateMachine($rule);
        """)
        return transactional { project.shortName }
    }

    private fun issue(project: String, fields: String = "{}") =
        request("POST", "issues", """{"project": {"shortName": "$project"}, "summary": "s", "fields": $fields}""").json["idReadable"].asText()

    private fun command(query: String, issue: String) = request("POST", "commands", """{"query": "$query", "issues": ["$issue"]}""")

    /**
     * description sits at the top of the issue JSON, while custom fields sit under "fields".
     */
    private fun read(issue: String, field: String) = request("GET", "issues/$issue").json.let { if (field == "description") it[field] else it["fields"][field] }.asText()

    @Test
    fun `a new issue enters the initial state, an event runs the exit, transition and enter actions, a false guard keeps the state`() {
        val project = machine("""{ title: 'Steps', fieldName: 'Step', states: {
            Open: { initial: true, onEnter: log('[enter Open]'), onExit: log('[exit Open]'), transitions: {
              start: { targetState: 'Progress', action: log('[start]') },
              close: { targetState: 'Done', guard: function(ctx) { return ctx.issue.summary === 'closable'; } } } },
            Progress: { onEnter: log('[enter Progress]'), transitions: {} }, Done: { transitions: {} } } }""", "Step" to "\"Open\", \"Progress\", \"Done\"")
        // Creating the issue puts it in the initial state Open and runs Open's onEnter.
        val issue = issue(project)
        assertEquals("Open", read(issue, "Step"))
        assertEquals("[enter Open]", read(issue, "description"))
        // The guard is false because the summary is "s", not "closable". The state stays Open and
        // no exit action is logged.
        command("Step close", issue)
        assertEquals("Open", read(issue, "Step"))
        command("Step start", issue)
        assertEquals("Progress", read(issue, "Step"))
        // The trace shows the order: the old state's exit, then the transition action, then the
        // new state's enter.
        assertEquals("[enter Open][exit Open][start][enter Progress]", read(issue, "description"))
    }

    @Test
    fun `with a type field each type has its machine, and a change of type switches machines`() {
        // The type field Variety picks the machine. Task has no alternative machine, so it uses
        // the default one.
        val project = machine("""{ title: 'Kinds',
            stateFieldName: 'Phase', typeFieldName: 'Variety',
            defaultMachine: { Open: { initial: true, transitions: { start: { targetState: 'Progress' } } }, Progress: { transitions: {} } },
            alternativeMachines: { Bug: { Open: { initial: true, transitions: { fix: { targetState: 'Done' } } }, Done: { onEnter: log('fixed'), transitions: {} } } } }""",
            "Phase" to "\"Open\", \"Progress\", \"Done\"", "Variety" to "\"Bug\", \"Task\"")
        val task = issue(project, """{"Variety": "Task"}""")
        command("Phase start", task)
        assertEquals("Progress", read(task, "Phase"))
        // Bug's machine has no Progress state, so switching the type puts Phase at that machine's
        // initial state, Open.
        request("POST", "issues/$task", """{"fields": {"Variety": "Bug"}}""")
        assertEquals("Open", read(task, "Phase"))
        // fix is defined only in the Bug machine, so it now applies.
        command("Phase fix", task)
        assertEquals(listOf("Done", "fixed"), listOf(read(task, "Phase"), read(task, "description")))
    }

    @Test
    fun `a timed transition fires by itself at its time, as the workflow user`() {
        // after: 500 makes the transition fire by itself 500 ms after the issue enters Waiting,
        // with no event sent.
        val project = machine("""{ title: 'Timer', fieldName: 'Timer', states: {
            Waiting: { initial: true, transitions: { late: { targetState: 'Late', after: 500 } } },
            Late: { onEnter: function(ctx) { ctx.issue.description = ctx.currentUser.fullName; }, transitions: {} } } }""", "Timer" to "\"Waiting\", \"Late\"")
        val issue = issue(project)
        assertEquals("Waiting", read(issue, "Timer"))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for up to 10 s, then asserts on whatever state was reached.
        while (read(issue, "Timer") != "Late" && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // The onEnter runs as the workflow user, whose fullName is expected to be "YouTrack
        // Workflow".
        assertEquals(listOf("Late", "YouTrack Workflow"), listOf(read(issue, "Timer"), read(issue, "description")))
    }
}
