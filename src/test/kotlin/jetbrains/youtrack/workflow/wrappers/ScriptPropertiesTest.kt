/*
 * Checks what onChange rules see of issue changes through the script properties. The cases are
 * comments and attachments added through the routes, moving an issue to another project, a deleted
 * comment, the deletion of a linked issue, and writes that are refused. rule builds an onChange
 * rule from a guard expression and an action body, both with issue bound to ctx.issue. Each test
 * has the rule write its findings into the description, then reads them back.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class ScriptPropertiesTest {
    /**
     * guard is an expression placed after return, while action is a list of statements.
     */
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
        // The id is kept so later reads fetch the issue afresh in their own transaction.
        val issue = TestHost.issue(project, "hello").xdId
        assertEquals(200, TestHost.request("POST", "issues/$issue/comments", """{"text": "first"}""").status)
        // "1/0" means one comment and no attachments when the rule ran.
        assertEquals("comment first of 1/0", transactional { XdIssue.findById(issue)!!.description })

        // The reply carries the issue, so the description the rule wrote is read from it.
        val reply = TestHost.request("POST", "issues/$issue/attachments", """{"name": "a.txt", "content": "aGVsbG8="}""")
        val url = reply.json["fileUrl"].asText()
        assertEquals("attachment a.txt $url of 1/1", reply.json["issue"]["description"].asText())
        // Downloading through the returned fileUrl, minus its /api/ prefix, must give back the
        // uploaded content as text.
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
        // The new id is the other project's shortName with -1, as the first issue there.
        // oldValue('id') still gives the original id.
        assertEquals("$id false ${project.shortName} > ${other.shortName}-1 true $id ${other.shortName}", transactional { issue.description })
    }

    @Test
    fun `a comment deleted by a user changes the issue's comments and is among the removed`() {
        val project = TestHost.project()
        TestHost.install(project, "removed", "removed" to rule("issue.comments.isChanged",
            "issue.description = issue.comments.added.length + ' added, removed: ' + issue.comments.removed.map(function(c) { return c.text; });"))
        val issue = TestHost.issue(project, "hello")
        // Adding the comment straight in the database fires the rule too: 1 added, none removed.
        val comment = transactional { XdIssueComment.new { text = "bye" }.also { issue.comments.add(it) } }
        assertEquals("1 added, removed: ", transactional { issue.description })
        // The deletion runs as root and only sets the deleted flag, yet the rule lists the comment
        // as removed with 0 added.
        principalManager.runAs(TestHost.host.let { transactional { XdUser.findByLogin("root") } }) { transactional { comment.deleted = true } }
        assertEquals("0 added, removed: bye", transactional { issue.description })
    }

    @Test
    fun `rules run on the issues linked to an issue that is deleted`() {
        val project = TestHost.project()
        TestHost.install(project, "linked", "linked" to rule("issue.summary === 'watch'", "issue.description = (issue.description || '') + '+';"))
        val (deleted, watching) = TestHost.issue(project, "going") to TestHost.issue(project, "watch")
        transactional {
            // A link type is created with the same name both ways, and the link is added in both
            // directions.
            XdIssueLinkPrototype.new { name = "relates"; sourceToTarget = "relates to"; targetToSource = "relates to" }
            deleted.entity.addLink("relates to", watching.entity)
            watching.entity.addLink("relates to", deleted.entity)
        }
        val before = transactional { watching.description }
        // Deleting "going" fires the rule on the linked "watch" issue, which appends '+'.
        assertEquals(200, TestHost.request("DELETE", "issues/${deleted.xdId}").status)
        assertEquals("$before+", transactional { watching.description })
    }

    @Test
    fun `a rule can't set the id or take the project away`() {
        val project = TestHost.project()
        // The guard is false for "hello", so creating the issue is not refused. Each later summary
        // change then fires the rule.
        TestHost.install(project, "refused", "refused" to rule("issue.summary !== 'hello'", "if (issue.summary === 'id') issue.id = 'X-1'; else issue.project = null;"))
        val issue = TestHost.issue(project, "hello").let { created -> transactional { created.xdId to created.idReadable } }
        // Summary "id" tries to set the id and fails with its own message. Summary "project" sets
        // the project to null, which fails with a general exception naming the issue's readable
        // id.
        for ((summary, message) in listOf("id" to "Can't set the value of id", "project" to "threw an exception when processing issue ${issue.second}")) {
            TestHost.request("POST", "issues/${issue.first}", """{"summary": "$summary"}""").let {
                assertEquals(400, it.status)
                assertContains(it.body, message)
            }
        }
    }
}
