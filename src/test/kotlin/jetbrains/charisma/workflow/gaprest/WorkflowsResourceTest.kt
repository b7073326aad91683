/*
 * Drives the workflow admin REST API end to end. The tests cover zip import and re-import,
 * definition errors, rules created and edited over REST, listing filters, reads and deletes with
 * permission checks, the statistics counter and zip export. Each of the four script fixtures
 * defines one rule of a different kind, so the import test can check the type the server derives
 * for each. import wraps TestHost.zip and upload. Names come from TestHost.unique so tests on the
 * shared host don't collide.
 */
package jetbrains.charisma.workflow.gaprest

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import jetbrains.youtrack.workflow.TestHost.upload
import org.junit.jupiter.api.Test
import java.io.File
import java.util.zip.ZipFile
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowsResourceTest {
    /**
     * An on-change rule with an empty action; the import expects its type as StatelessRule.
     */
    private val onChange = "on-change" to """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.onChange({ title: 'Changed', action: function(ctx) {} });
    """
    /**
     * An action rule with a command; leaving the command out makes the import fail, as the
     * definition test shows.
     */
    private val action = "bang" to """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.action({ title: 'Bang', command: 'bang', action: function(ctx) {} });
    """
    /**
     * An on-schedule rule, expected as StatelessOnScheduleRule; its action is empty, so when it
     * fires has no effect on these tests.
     */
    private val onSchedule = "nightly" to """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.onSchedule({ title: 'Nightly', search: '#Open', cron: '0 0 2 * * ?', action: function(ctx) {} });
    """
    /**
     * A state machine with Open as the single initial state and Fixed as a state without
     * transitions.
     */
    private val stateMachine = "status" to """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.stateMachine({ title: 'Status', fieldName: 'State', states: {
          Open: { initial: true, transitions: { fix: { targetState: 'Fixed' } } }, Fixed: { transitions: {} } } });
    """

    /**
     * Script names without a dot get ".js" appended by zip, so each pair's name becomes the module
     * name.
     */
    private fun import(name: String, vararg scripts: Pair<String, String>) = upload("admin/workflows/import", TestHost.zip(name, *scripts))

    @Test
    fun `import creates a workflow with its rules, each of its own type, and a second import updates it`() {
        val name = TestHost.unique("import-")
        // The "lib" module exports no rule, so its entry comes back with a null type, read here
        // with asText(null).
        val created = import(name, onChange, action, onSchedule, stateMachine, "lib" to "exports.x = 1;")
        assertEquals(201, created.status, created.body)
        val types = created.json["rules"].associate { it["name"].asText() to it["type"].asText(null) }
        assertEquals(mapOf("on-change" to "StatelessRule", "bang" to "StatelessActionRule", "nightly" to "StatelessOnScheduleRule", "status" to "StateMachine", "lib" to null), types)
        // A second import under the same name answers 200 instead of 201 and replaces the rule
        // set, so only on-change remains.
        assertEquals(200, import(name, onChange).status)
        assertEquals(listOf("on-change"), request("GET", "admin/workflows/$name").json["rules"].map { it["name"].asText() })
    }

    @Test
    fun `an import without a file or without a file name is refused`() {
        // A null file leaves the multipart body with no part at all.
        assertEquals(400, upload("admin/workflows/import", null).status)
        // The file part is sent, but its Content-Disposition has no filename attribute.
        assertEquals(400, upload("admin/workflows/import", TestHost.zip(TestHost.unique("nameless-")), fileName = null).status)
    }

    @Test
    fun `a rule with a bad definition is refused with the module's message`() {
        // Both states are marked initial, which the state machine definition refuses.
        val twoInitial = import(TestHost.unique("bad-"), "sm" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.stateMachine({ fieldName: 'State', states: {
              A: { initial: true, transitions: {} }, B: { initial: true, transitions: {} } } });
        """)
        assertEquals(400, twoInitial.status)
        assertTrue("has A, B marked as initial" in twoInitial.json["error_description"].asText(), twoInitial.body)
        // The action member is absent, not null, hence the "undefined" wording.
        val noAction = import(TestHost.unique("bad-"), "oc" to """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'x' });
        """)
        assertTrue("Rule's action is undefined" in noAction.json["error_description"].asText(), noAction.body)
        // The rule has an action but no command.
        val noCommand = import(TestHost.unique("bad-"), "a" to """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.action({ title: 'x', action: function(ctx) {} });
        """)
        assertTrue("Rule's command is undefined" in noCommand.json["error_description"].asText(), noCommand.body)
    }

    @Test
    fun `a rule added over REST loads, runs where its workflow is attached, reloads when its script changes, and a bad one is refused`() {
        val name = TestHost.unique("made-")
        request("POST", "admin/workflows", """{"name": "$name"}""")
        // The script is JSON-encoded by ObjectMapper so it can be embedded as a string value in
        // the request bodies.
        fun script(text: String) = ObjectMapper().writeValueAsString("""
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({ title: 'Add', action: function(ctx) { ctx.issue.description = '$text'; } });
        """)
        // Creating a rule over REST parses the script at once and returns the derived type.
        val rule = request("POST", "admin/workflows/$name/rules", """{"name": "add", "script": ${script("first")}}""").json
        assertEquals("StatelessRule", rule["type"].asText(null), rule.toString())
        val project = TestHost.project()
        request("POST", "admin/workflows/$name/projects", """{"id": "${project.xdId}"}""")
        // Each call creates a fresh issue, so every read reflects the script loaded at that
        // moment.
        val issue = { request("POST", "issues", """{"project": {"id": "${project.xdId}"}, "summary": "s"}""").json["description"].asText() }
        assertEquals("first", issue())
        // Posting a new script reloads the rule, so the next issue gets "second".
        request("POST", "admin/workflows/$name/rules/${rule["id"].asText()}", """{"script": ${script("second")}}""")
        assertEquals("second", issue())
        // A bad script sent over REST is refused with the same message as on import.
        val bad = request("POST", "admin/workflows/$name/rules", """{"name": "bad", "script": "exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'x' });"}""")
        assertTrue("Rule's action is undefined" in bad.json["error_description"].asText(), bad.body)
    }

    @Test
    fun `workflows are listed by language and name, an unknown language is refused`() {
        val name = TestHost.unique("listed-")
        import(name, onChange)
        // language=js together with the name filter finds exactly the imported workflow.
        assertEquals(listOf(name), request("GET", "admin/workflows?language=js&name=$name").json.map { it["name"].asText() })
        // The query language:visual excludes this script workflow, so nothing matches.
        assertEquals(0, request("GET", "admin/workflows?query=language:visual&name=$name").json.size())
        // An unknown language value is refused with 400 rather than returning an empty list.
        val cobol = request("GET", "admin/workflows?language=cobol")
        assertEquals(400, cobol.status)
        assertEquals("Unknown package language: cobol", cobol.json["error_description"].asText())
    }

    @Test
    fun `a workflow and its rules are read, changed and deleted, not by a user without permissions`() {
        val name = TestHost.unique("crud-")
        val id = import(name, onChange).json["id"].asText()
        // The new user is given no permissions; request authenticates with the login and an empty
        // password.
        request("POST", "users", """{"login": "${TestHost.unique("nobody")}"}""").json["login"].asText().let { nobody ->
            assertEquals(403, request("GET", "admin/workflows/$name", user = nobody).status)
            assertEquals(403, request("DELETE", "admin/workflows/$id", user = nobody).status)
        }
        // Rules are addressed by name as well as by id, just as workflows are addressed by name or
        // by id above.
        assertEquals("Changed", request("GET", "admin/workflows/$id/rules/on-change").json["title"].asText())
        // The project is created over REST, so its REST id can be attached directly.
        val project = request("POST", "admin/projects", """{"name": "$name", "shortName": "$name"}""").json["id"].asText()
        request("POST", "admin/workflows/$name/projects", """{"id": "$project"}""")
        assertEquals(listOf(project), request("GET", "admin/workflows/$name/usages").json.map { it["project"]["id"].asText() })
        assertEquals(200, request("DELETE", "admin/workflows/$name/projects/$project").status)
        assertEquals(0, request("GET", "admin/workflows/$name/usages").json.size())
        assertEquals("Retitled", request("POST", "admin/workflows/$name", """{"title": "Retitled"}""").json["title"].asText())
        assertEquals(200, request("DELETE", "admin/workflows/$name/rules/on-change").status)
        assertEquals(0, request("GET", "admin/workflows/$name/rules").json.size())
        assertEquals(200, request("DELETE", "admin/workflows/$id").status)
        // After deletion, the workflow's id no longer resolves.
        assertEquals(404, request("GET", "admin/workflows/$id").status)
    }

    @Test
    fun `creating a workflow logs the statistics feature of its language`() {
        // The counter may not exist before the first creation of this kind, hence the default of
        // 0.
        val before = statisticsService.counts["workflow.visualCreated"]?.get() ?: 0
        val created = request("POST", "admin/workflows", """{"name": "${TestHost.unique("created-")}", "language": "visual"}""")
        assertEquals("visual", created.json["language"].asText(), created.body)
        // Exactly one increment per creation is expected.
        assertEquals(before + 1, statisticsService.counts["workflow.visualCreated"]?.get())
    }

    @Test
    fun `a workflow is exported as a zip of its package`() {
        val name = TestHost.unique("export-")
        import(name, onChange, stateMachine)
        // The export is read through a raw URL connection because request returns bodies as
        // strings, which would corrupt the zip.
        val zip = File.createTempFile("export-", ".zip").apply { deleteOnExit() }
        java.net.URI("http://127.0.0.1:${TestHost.port}/api/admin/workflows/$name").toURL().openConnection().apply {
            setRequestProperty("Accept", "application/zip")
            getInputStream().use { input -> zip.outputStream().use { input.copyTo(it) } }
        }
        // The archive holds package.json plus one .js file per script.
        assertEquals(setOf("package.json", "on-change.js", "status.js"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
        // An unknown scoped name answers 404 even with the zip Accept header.
        assertEquals(404, request("GET", "admin/workflows/jetbrains/nothing", accept = "application/zip").status)
        import("xp", onChange)
        assertEquals(200, request("GET", "admin/workflows/xp", accept = "application/zip").status)
    }
}
