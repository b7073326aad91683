/*
 * Checks scheduled workflow rules end to end. Two rules fire every second: one finds issues by a
 * search string, the other by a search function. They must fill in descriptions only on matching
 * issues of the attached project, act as the workflow user, and stop once the workflow is
 * detached. A second test redirects stderr to check that a malformed cron is reported and the rule
 * never runs. The scheduler runs on its own, so the tests rely on polling and fixed sleeps.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class OnScheduleRuleTest {
    /**
     * Builds the onSchedule script. options is spliced in just before action, so a non-empty value
     * must end with a comma.
     */
    private fun rule(cron: String, search: String, action: String, options: String = "") = """
        var entities = require('@jetbrains/youtrack-scripting-api/entities');
        exports.rule = entities.Issue.onSchedule({ title: 'tick', cron: '$cron', search: $search, $options
          action: function(ctx) { $action } });
    """

    /**
     * Polls check every 200 ms for up to 15 s. Returns true as soon as it passes and false once
     * the deadline is reached.
     */
    private fun waitFor(check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) { if (check()) return true; Thread.sleep(200) }
        return false
    }

    @Test
    fun `an on-schedule rule runs on the issues its search names in attached projects, as the workflow user, until detached`() {
        val (project, other) = TestHost.project() to TestHost.project()
        val name = TestHost.unique("cron")
        TestHost.install(project, name,
            "words" to rule("0/1 * * * * ?", "'tick project: ${project.shortName}'", "ctx.issue.description = ctx.currentUser.login;", "modifyUpdatedProperties: true,"),
            "function" to rule("0/1 * * * * ?", "function() { return 'tock'; }", "ctx.issue.description = 'tock';"))
        val (tick, tock, quiet) = listOf("tick one", "tock two", "quiet").map { TestHost.issue(project, it) }
        val elsewhere = TestHost.issue(other, "tick tock")
        val description = { issue: jetbrains.youtrack.core.persistent.issue.XdIssue -> transactional { issue.description } }
        // Descriptions stay null until each scheduled rule has run on its issue at least once.
        assertTrue(waitFor { description(tick) != null && description(tock) != null })
        // The words rule writes ctx.currentUser.login, which must be a workflow user login.
        assertTrue(description(tick)!!.startsWith("workflow_user_"), description(tick))
        assertEquals("tock", description(tock))
        // the change shows as the workflow user's where the rule says so
        assertEquals(listOf(description(tick), null), listOf(tick, tock).map { issue -> transactional { issue.updatedBy?.login } })
        assertNull(description(quiet))
        assertNull(description(elsewhere))

        assertEquals(200, TestHost.request("DELETE", "admin/workflows/$name/projects/${project.xdId}").status)
        // The pause lets any run already in flight finish before the description is cleared. The
        // 2.5 s wait after clearing spans two one-second ticks, so a still-attached rule would
        // have written it again.
        Thread.sleep(1500)
        transactional { tick.description = null }
        Thread.sleep(2500)
        assertNull(description(tick))
    }

    @Test
    fun `an on-schedule rule with a malformed cron is reported and never runs`() {
        val project = TestHost.project()
        val err = System.err
        val log = ByteArrayOutputStream()
        // The stream auto-flushes, so the install's error text is in log before System.err is
        // restored.
        System.setErr(PrintStream(log, true))
        try {
            TestHost.install(project, TestHost.unique("badcron"), "bad" to rule("every now and then", "''", "ctx.issue.description = 'ran';"))
        } finally {
            // Restored in finally, so a failing install does not leave System.err redirected for
            // later tests.
            System.setErr(err)
        }
        assertContains(log.toString(), "Malformed cron expression every now and then in stateless schedule workflow rule")
        val issue = TestHost.issue(project, "hello")
        // 2.5 s would cover two ticks of a per-second schedule, yet the description must stay
        // null.
        Thread.sleep(2500)
        assertNull(transactional { issue.description })
    }
}
