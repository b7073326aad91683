package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class ScriptPropertiesTest {
    private fun rule(guard: String, action: String) = """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.onChange({ title: 'Rule',
          guard: function(ctx) { var issue = ctx.issue; return $guard; },
          action: function(ctx) { var issue = ctx.issue; $action } });
    """

    @Test
    fun `a rule sees the comments and attachments added through the routes`() {
        val project = TestHost.project()
        TestHost.install(project, "seen", "seen" to rule("issue.comments.isChanged || issue.attachments.isChanged", """
            var seen = [];
            issue.comments.added.forEach(function(c) { seen.push('comment ' + c.text); });
            issue.attachments.added.forEach(function(a) { seen.push('attachment ' + a.name + ' ' + a.fileUrl); });
            issue.description = seen.join(', ') + ' of ' + issue.comments.size + '/' + issue.attachments.size;"""))
        val issue = TestHost.issue(project, "hello").xdId
        assertEquals(200, TestHost.request("POST", "issues/$issue/comments", """{"text": "first"}""").status)
        assertEquals("comment first of 1/0", transactional { XdIssue.findById(issue)!!.description })

        val reply = TestHost.request("POST", "issues/$issue/attachments", """{"name": "a.txt", "content": "aGVsbG8="}""")
        val url = reply.json["fileUrl"].asText()
        assertEquals("attachment a.txt $url of 1/1", reply.json["issue"]["description"].asText())
        assertEquals("hello", TestHost.request("GET", url.removePrefix("/api/"), accept = "application/octet-stream").body)
    }

    @Test
    fun `a rule moves an issue to another project, its id changes and the old one is kept`() {
        val (project, other) = TestHost.project() to TestHost.project()
        TestHost.install(project, "move", "move" to rule("issue.summary === 'move'", """
            var before = issue.id + ' ' + issue.isChanged('id') + ' ' + issue.project.shortName;
            issue.project = '${other.shortName}';
            issue.description = before + ' > ' + issue.id + ' ' + issue.isChanged('id') + ' ' + issue.oldValue('id') + ' ' + issue.project.shortName;"""))
        val issue = TestHost.issue(project, "hello")
        val id = transactional { issue.idReadable }
        transactional { issue.summary = "move" }
        assertEquals("$id false ${project.shortName} > ${other.shortName}-1 true $id ${other.shortName}", transactional { issue.description })
    }

    @Test
    fun `a rule can't set the id`() {
        val project = TestHost.project()
        TestHost.install(project, "setid", "setid" to rule("issue.summary === 'changed'", "issue.id = 'X-1';"))
        val issue = TestHost.issue(project, "hello").xdId
        TestHost.request("POST", "issues/$issue", """{"summary": "changed"}""").let {
            assertEquals(400, it.status)
            assertContains(it.body, "Can't set the value of id")
        }
    }
}
