/*
 * Checks that an on-change rule runs for an issue edited directly in a transaction rather than
 * through REST. The guard stops once the summary contains '!', so the rule appends exactly one '!'
 * and then leaves the issue alone.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowIssueListenerImplTest {
    @Test
    fun `an on-change rule runs when an issue is changed in a transaction`() {
        val project = TestHost.project()
        TestHost.install(project, "bang", "bang" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({
              title: 'Bang',
              guard: function(ctx) { return ctx.issue.summary.indexOf('!') < 0; },
              action: function(ctx) { ctx.issue.summary = ctx.issue.summary + '!'; }
            });
        """)
        val issue = TestHost.issue(project, "hello")
        transactional { issue.summary = "changed" }
        assertEquals("changed!", transactional { issue.summary })
    }
}
