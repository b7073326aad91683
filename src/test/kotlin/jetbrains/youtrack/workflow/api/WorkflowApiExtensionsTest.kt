/*
 * Exercises the scripting API that workflow rules use: finding and creating values of bundle, user
 * and group fields; adding, reading, replacing and deleting attachments on issues and articles;
 * reading tags; and receiving declared requirements through the rule context. Each test creates a
 * project and installs a rule. It then triggers the rule with REST requests or a direct
 * transactional change, and checks the reply JSON or the stored entities. Most issue rules come
 * from the rule() template, whose guard passes only summaries that start with "go". Setup issues
 * with other summaries therefore leave the action idle.
 */
package jetbrains.youtrack.workflow.api

import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.workflow.TestHost
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class WorkflowApiExtensionsTest {
    /**
     * The caller's snippet is spliced into an action that already binds issue and project, so
     * snippets use those two names directly. The guard's indexOf(...) == 0 test lets "go", "go
     * twice" and "go add" through, but not "file".
     */
    private fun rule(action: String) = """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.onChange({ title: 'api', guard: function(ctx) { return ctx.issue.summary.indexOf('go') == 0; },
          action: function(ctx) { var issue = ctx.issue, project = issue.project; $action } });
    """

    @Test
    fun `bundle, user and group fields find and create their values`() {
        val project = TestHost.project()
        // The names from TestHost.unique are used both in the REST setup and inside the rule text,
        // so the two always refer to the same fields.
        val (priority, assignee, team) = listOf("Priority", "Assignee", "Team").map { TestHost.unique(it) }
        TestHost.request("POST", "admin/customFieldSettings/customFields", """{"name": "$priority", "values": ["Minor", "Major"]}""")
        TestHost.request("POST", "admin/customFieldSettings/customFields", """{"name": "$assignee", "type": "user"}""")
        TestHost.request("POST", "admin/customFieldSettings/customFields", """{"name": "$team", "type": "group"}""")
        // Defining a field is followed by adding it to the project, which is where the rule's
        // project.findFieldByName looks it up.
        listOf(priority, assignee, team).forEach { TestHost.request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$it"}}""") }
        // findValueByOrdinal(0) gives the first bundle value, Minor. createValue('Blocker') adds a
        // new value. findValueByName('None') matches nothing, so join() yields "Minor,Blocker,",
        // as asserted below.
        TestHost.install(project, "fields", "fields" to rule("""
            var field = project.findFieldByName('$priority');
            if (issue.summary == 'go twice') field.createValue('Major');
            issue.fields['$priority'] = field.findValueByName('Major');
            issue.fields['$assignee'] = project.findFieldByName('$assignee').findValueByLogin('root');
            issue.fields['$team'] = project.findFieldByName('$team').findValueByName(project.team.name);
            issue.summary = [field.findValueByOrdinal(0).name, field.createValue('Blocker').name, field.findValueByName('None')].join();
        """))
        // "go" passes the guard but skips the createValue('Major') branch, so the rule only
        // assigns existing values.
        val reply = TestHost.request("POST", "issues", """{"project": {"shortName": "${project.shortName}"}, "summary": "go"}""")
        assertEquals(200, reply.status, reply.body)
        val fields = reply.json["fields"]
        // The reply shows the user field as the login and the group field as the project team's
        // name, which here is "<shortName> team".
        assertEquals(listOf("Major", "root", "${project.shortName} team"), listOf(priority, assignee, team).map { fields[it].asText() })
        assertEquals("Minor,Blocker,", reply.json["summary"].asText())
        // "go twice" tries to create Major, which already exists. The rule throws and the whole
        // issue creation is refused with 400.
        TestHost.request("POST", "issues", """{"project": {"shortName": "${project.shortName}"}, "summary": "go twice"}""").let {
            assertEquals(400, it.status)
            assertContains(it.body, "threw an exception when processing")
        }
    }

    @Test
    fun `attachments are added from Base64 or a stream, read and deleted`() {
        val project = TestHost.project()
        // "go add" adds a from Base64 text, then b from a's content stream with an explicit MIME
        // type. "go delete" removes the first attachment. "go replace" copies the first
        // attachment's content into the second. Any other "go" summary adds '#', which is not a
        // Base64 character.
        TestHost.install(project, "files", "files" to rule("""
            var all = issue.attachments;
            if (issue.summary == 'go add') {
              var a = issue.addAttachment('aGVsbG8=', 'a.txt');
              var b = issue.addAttachment(a.content, 'b.bin', null, 'application/x-copy');
              issue.summary = [a.base64Content, b.base64Content, b.extension, a.mimeType].join();
            } else if (issue.summary == 'go delete') {
              all[0].delete();
            } else if (issue.summary == 'go replace') {
              all[1].setContent(all[0].content);
            } else issue.addAttachment('#', 'bad.txt');
        """))
        // "file" fails the guard, so creating this issue runs no branch.
        val issue = TestHost.issue(project, "file")
        val update = { summary: String -> TestHost.request("POST", "issues/${issue.xdId}", """{"summary": "$summary"}""") }
        // base64Content is a data URI that carries the MIME type. a.txt gets text/plain from its
        // name, b keeps the given application/x-copy, and extension is the part of the name after
        // the dot.
        assertEquals("data:text/plain;base64,aGVsbG8=,data:application/x-copy;base64,aGVsbG8=,bin,text/plain", update("go add").json["summary"].asText())
        // Reads the persisted attachments in a transaction and decodes each content stream as
        // text, so the check covers storage rather than the REST reply.
        val contents = { transactional { XdIssueAttachment.filter { it.issue eq issue }.toList().map { it.name + ":" + it.content!!.reader().readText() } } }
        assertEquals(listOf("a.txt:hello", "b.bin:hello"), contents())
        // Both failing updates are refused, so the later contents check still finds b.bin with its
        // original text.
        assertContains(update("go replace").body, "threw an exception when processing")
        assertContains(update("go bad").body, "Error writing attachment content")
        // all[0] is a.txt, so only b.bin is left afterwards.
        assertEquals(200, update("go delete").status)
        assertEquals(listOf("b.bin:hello"), contents())
    }

    @Test
    fun `an article's rule attaches a file to the article`() {
        val project = TestHost.project()
        TestHost.install(project, "article", "article" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Article.onChange({ title: 'a', guard: function(ctx) { return ctx.article.summary == 'go'; },
              action: function(ctx) { ctx.article.addAttachment('aGk=', 'x.txt'); } });
        """)
        // The article is created directly in a transaction, and the Article onChange rule adds its
        // attachment without any REST call.
        val article = transactional { XdArticle.new { this.project = project; numberInProject = 1; summary = "go" } }
        assertEquals(listOf("x.txt:hi"), transactional { XdArticleAttachment.filter { it.article eq article }.toList().map { it.name + ":" + it.content!!.reader().readText() } })
    }

    @Test
    fun `an issue's tags are read by their names, however many`() {
        val project = TestHost.project()
        // The loop reads tags by index and length, while size supplies the count. Together they
        // show that both ways of reading the collection agree.
        TestHost.install(project, "tags", "tags" to rule("""
            var names = [];
            for (var i = 0; i < issue.tags.length; i++) names.push(issue.tags[i].name);
            issue.summary = issue.tags.size + ':' + names.join();
        """))
        val tagged = { tags: String -> TestHost.request("POST", "issues", """{"project": {"id": "${project.xdId}"}, "summary": "go", "tags": $tags}""").json["summary"].asText() }
        // Each JSON tags array is sent with summary "go". The rule rewrites the summary as
        // "count:names" in the order given, for example "2:red,blue".
        assertEquals(listOf("0:", "1:red", "2:red,blue"), listOf("[]", """["red"]""", """["red", "blue"]""").map(tagged))
    }

    @Test
    fun `a rule reads the entities it requires from its context`() {
        val project = TestHost.project()
        val (owner, other, login) = listOf("Owner", "Other", "jane").map { TestHost.unique(it) }
        TestHost.request("POST", "users", """{"login": "$login"}""")
        TestHost.request("POST", "admin/projects", """{"name": "$other", "shortName": "$other"}""")
        TestHost.request("POST", "admin/customFieldSettings/customFields", """{"name": "$owner", "type": "user"}""")
        TestHost.request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$owner"}}""")
        // This issue is created before the rule is installed. It serves only to make the "urgent"
        // tag exist for the requirement to find.
        TestHost.request("POST", "issues", """{"project": {"id": "${project.xdId}"}, "summary": "tag", "tags": ["urgent"]}""")
        // Each requirements key becomes a property of ctx that holds the entity matched by type
        // and name or login. Here ctx.User is the new user, ctx.Urgent the tag and ctx.Other the
        // second project.
        TestHost.install(project, TestHost.unique("required"), "required" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({ title: 'r', guard: function(ctx) { return ctx.issue.summary == 'go'; },
              action: function(ctx) { ctx.issue.fields['$owner'] = ctx.User; ctx.issue.summary = [ctx.Urgent.name, ctx.Other.name].join(); },
              requirements: { Urgent: { type: entities.IssueTag, name: 'urgent' }, User: { type: entities.User, login: '$login' },
                Other: { type: entities.Project, name: '$other' } } });
        """)
        val reply = TestHost.request("POST", "issues", """{"project": {"id": "${project.xdId}"}, "summary": "go"}""").json
        // The user field assigned from ctx.User comes back as that user's login.
        assertEquals(listOf("urgent,$other", login), listOf(reply["summary"].asText(), reply["fields"][owner].asText()))
    }
}
