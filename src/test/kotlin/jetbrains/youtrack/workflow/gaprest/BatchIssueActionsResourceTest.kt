/*
 * Exercises the batch action endpoints: listing every action rule, listing those applicable to a
 * set of issues, and applying one with typed user input. Three actions are installed. bang is
 * guarded to summaries without '!', note takes a string input, and owner takes a user. Issue a has
 * summary "hello" and b has "done!", so bang's guard fails for b.
 */
package jetbrains.youtrack.workflow.gaprest

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class BatchIssueActionsResourceTest {
    @Test
    fun `actions are listed, applicable where their guard lets them, and applied with a typed user input`() {
        val project = TestHost.project()
        TestHost.install(project, "actions",
            "bang" to """
                var entities = require('@jetbrains/youtrack-scripting-api/entities');
                exports.rule = entities.Issue.action({ title: 'Bang', command: 'bang',
                  guard: function(ctx) { return ctx.issue.summary.indexOf('!') < 0; },
                  action: function(ctx) { ctx.issue.summary = ctx.issue.summary + '!'; } });
            """,
            "note" to """
                var entities = require('@jetbrains/youtrack-scripting-api/entities');
                exports.rule = entities.Issue.action({ title: 'Note', command: 'note',
                  userInput: {type: entities.Field.stringType, description: 'text'},
                  action: function(ctx) { ctx.issue.summary = ctx.userInput; } });
            """,
            "owner" to """
                var entities = require('@jetbrains/youtrack-scripting-api/entities');
                exports.rule = entities.Issue.action({ title: 'Owner', command: 'owner',
                  userInput: {type: entities.User.fieldType, description: 'a user'},
                  action: function(ctx) { ctx.issue.summary = 'to ' + ctx.userInput.login; } });
            """)
        val (a, b) = listOf("hello", "done!").map { TestHost.issue(project, it).xdId }
        // Extracts action names from the raw body with a regex on "name":"...". It depends on
        // compact JSON with no space after the colon, and it would also collect any other name
        // property in the reply.
        val names = { path: String, ids: String -> TestHost.request("POST", "actions/$path", ids).body.let { Regex(""""name":"(\w+)"""").findAll(it).map { m -> m.groupValues[1] }.toList() } }
        // The all list ignores guards, so bang appears even for b.
        assertEquals(listOf("bang", "note", "owner"), names("all", """[{"id": "$b"}]"""))
        // With a and b together, bang is dropped because b's summary already contains '!'.
        assertEquals(listOf("note", "owner"), names("applicable", """[{"id": "$a"}, {"id": "$b"}]"""))

        // The string value matches note's declared stringType, so the summary becomes "hi".
        assertEquals(200, TestHost.request("POST", "actions/apply/note", """{"issues": [{"id": "$a"}], "userInput": {"value": "hi"}}""").status)
        assertEquals("hi", transactional { jetbrains.youtrack.core.persistent.issue.XdIssue.findById(a)!!.summary })
        // An int where a string is declared is refused with 400, and the message names both types.
        TestHost.request("POST", "actions/apply/note", """{"issues": [{"id": "$a"}], "userInput": {"value": 5}}""").let { reply ->
            assertEquals(400, reply.status)
            assertContains(reply.body, "declares user input of type string, but one of type int is provided")
        }
        // Applying bang to b, whose guard fails, gives the same 404 as an action that doesn't
        // exist.
        assertEquals(404, TestHost.request("POST", "actions/apply/bang", """{"issues": [{"id": "$b"}]}""").status)
        assertEquals(404, TestHost.request("POST", "actions/apply/nosuch", """{"issues": [{"id": "$a"}]}""").status)
        val root = transactional { jetbrains.youtrack.core.persistent.user.XdUser.findByLogin("root")!!.xdId }
        // User input for a user-typed action is an object carrying the user's id.
        assertEquals(200, TestHost.request("POST", "actions/apply/owner", """{"issues": [{"id": "$a"}], "userInput": {"value": {"id": "$root"}}}""").status)
        assertEquals("to root", transactional { jetbrains.youtrack.core.persistent.issue.XdIssue.findById(a)!!.summary })
    }
}
