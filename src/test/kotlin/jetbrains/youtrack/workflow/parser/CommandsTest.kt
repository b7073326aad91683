/*
 * Checks how action rules and state-machine events become commands. command posts a query for one
 * issue as a given user, and reader creates a user with only read permissions. action builds a
 * rule whose guard lets it run only while the summary has no '!'. The tests cover the guard and
 * permission checks, a command clash with an older rule, typed user input, command keys in another
 * server locale, and events sent with or without their field name.
 */
package jetbrains.youtrack.workflow.parser

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.persistent.loadedRulesLocal
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class CommandsTest {
    /**
     * Commands run as root unless another login is given.
     */
    private fun command(query: String, issue: XdIssue, user: String = "root") =
        TestHost.request("POST", "commands", """{"query": "$query", "issues": ["${issue.idReadable}"]}""", user = user)

    /**
     * The user is created straight in the database with read permissions only, so its updates are
     * refused.
     */
    private fun reader() = transactional { XdUser.new { login = TestHost.unique("reader"); permissions = "READ_PROJECT,READ_ISSUE" } }.login

    /**
     * userInput is spliced before guard, so a non-empty value must end with a comma. The default
     * action appends '!', which makes the guard block a second run.
     */
    private fun action(command: String, userInput: String = "", action: String = "ctx.issue.summary = ctx.issue.summary + '!';") = """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.action({ title: '$command', command: '$command', $userInput
          guard: function(ctx) { return ctx.issue.summary.indexOf('!') < 0; },
          action: function(ctx) { $action } });
    """

    @Test
    fun `an action rule runs by its command, where its guard lets it and the user may update the issue`() {
        val project = TestHost.project()
        TestHost.install(project, "bang", "bang" to action("bang"))
        val issue = TestHost.issue(project, "hello")
        assertEquals(200, command("bang", issue).status)
        assertEquals("hello!", transactional { issue.summary })
        // After the first run the summary holds '!', the guard is false, and the command is
        // rejected with 400.
        assertEquals(400, command("bang", issue).status)

        val other = TestHost.issue(project, "other")
        // For a reader the command is not offered at all, so the reply says it is unknown and the
        // summary is unchanged.
        assertContains(command("bang", other, reader()).body, "Unknown command: bang")
        assertEquals("other", transactional { other.summary })
    }

    @Test
    fun `an action rule with the command of an older one is not applicable, with the check's problem`() {
        val project = TestHost.project()
        TestHost.install(project, "older", "bang" to action("bang"))
        // The pause keeps the two installs apart in time, so which workflow is older is settled.
        Thread.sleep(5)
        val newer = TestHost.install(project, "newer", "bang" to action("bang", action = "ctx.issue.summary = 'newer';"))
        val issue = TestHost.issue(project, "hello")
        assertEquals(200, command("bang", issue).status)
        // "hello!" shows the older rule ran, not the newer one, which would have set "newer".
        assertEquals("hello!", transactional { issue.summary })
        // The newer workflow's first rule carries one validation problem, whose message names the
        // older rule as older/bang.
        val problems = transactional { loadedRulesLocal.getValidationProblems(project, newer.entries.first()) }
        assertContains(problems.single().message, "older/bang")
    }

    @Test
    fun `a parametrized action takes a value of its user input type`() {
        val project = TestHost.project()
        TestHost.install(project, "input",
            "note" to action("note", "userInput: {type: entities.Field.stringType, description: 'text'},", "ctx.issue.summary = ctx.userInput;"),
            "rate" to action("rate", "userInput: {type: entities.Field.integerType, description: 'a number'},", "ctx.issue.summary = 'rated ' + (ctx.userInput + 1);"))
        val issue = TestHost.issue(project, "hello")
        // With stringType, the text after the command word, "hello world", becomes ctx.userInput.
        assertEquals(200, command("note hello world", issue).status)
        assertEquals("hello world", transactional { issue.summary })
        // "many" is not an integer, so the reply's error_description is the input's description,
        // "a number".
        assertContains(command("rate many", issue).body, "\"error_description\":\"a number\"")
        assertEquals(200, command("rate 4", issue).status)
        // 4 arrives as a number, so 4 + 1 gives "rated 5". The guard still passes because "hello
        // world" has no '!'.
        assertEquals("rated 5", transactional { issue.summary })
    }

    @Test
    fun `after the server locale changes, action commands are found under their keys in the new locale`() {
        val project = TestHost.project()
        // The command values are message keys, which the following steps expect to be resolved in
        // the current server locale.
        TestHost.install(project, "localized", "send" to action("EventCommandExecutor.Send_action"),
            "rate" to action("StatelessEventAloneCustomField.Action", "userInput: {type: entities.Field.integerType, description: 'a number'},", "ctx.issue.summary = 'rated ' + ctx.userInput;"))
        val issue = TestHost.issue(project, "hello")
        try {
            assertEquals("de", TestHost.request("POST", "admin/locale", """{"locale": "de"}""").json["locale"].asText())
            // Once the locale is German, the English phrase is no longer recognized.
            assertContains(command("send action", issue).body, "Unknown command")
            assertEquals(200, command("aktion senden", issue).status)
            assertEquals("hello!", transactional { issue.summary })
            val other = TestHost.issue(project, "other")
            // "aktion 3" runs the rate rule with input 3 on an issue whose summary has no '!'.
            assertEquals(200, command("aktion 3", other).status)
            assertEquals("rated 3", transactional { other.summary })
        } finally {
            // The locale is reset in finally, so later tests see English commands even if an
            // assertion fails.
            TestHost.request("POST", "admin/locale", """{"locale": "en"}""")
        }
    }

    @Test
    fun `a state machine event is sent with its field or alone`() {
        val project = TestHost.project()
        val field = TestHost.unique("Status")
        transactional {
            // The state field is built directly in the database: a "state" prototype with a bundle
            // of Open and Fixed, attached to the project.
            XdBundleProjectCustomField.new {
                this.project = project
                prototype = XdCustomFieldPrototype.new { name = field; typeName = "state" }
                bundle = XdBundle.new { listOf("Open", "Fixed").forEach { n -> values.add(XdState.new { name = n }) } }
            }
        }
        TestHost.install(project, "machine", "machine" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.stateMachine({ title: 'machine', fieldName: '$field', states: {
              Open: { initial: true, transitions: { fix: { targetState: 'Fixed' } } },
              Fixed: { transitions: { reopen: { targetState: 'Open' } } } } });
        """)
        val issue = TestHost.issue(project, "hello")
        // Reads the issue's current value of the field through its prototype.
        val state = { transactional { (XdCustomFieldPrototype.findPrototype(field)!!.getValue(issue) as XdState).name } }
        assertEquals("Open", state())
        // The reader may not update the issue, so even a valid event is refused with 400.
        assertEquals(400, command("$field fix", issue, reader()).status)
        assertEquals(200, command("$field fix", issue).status)
        assertEquals("Fixed", state())
        // In Fixed there is no fix transition, so the bare event fails, while the bare reopen
        // below is accepted.
        assertEquals(400, command("fix", issue).status)
        assertEquals(200, command("reopen", issue).status)
        assertEquals("Open", state())
    }
}
