/*
 * Checks that a project with an enabled on-schedule rule makes the hosted auto-unload endpoint
 * report canAutoUnload as false.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowHostedAutoUnloadRestrictorTest {
    @Test
    fun `an enabled on-schedule rule keeps the instance loaded`() {
        val project = TestHost.project()
        // The cron expression fixes the year 2099, so the rule never fires during the test; only
        // its presence and enabled state matter.
        TestHost.install(project, TestHost.unique("sched-"), "s" to """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onSchedule({ title: 's', search: '#Open', cron: '0 0 0 1 1 ? 2099', action: function(ctx) {} });
        """)
        fun canUnload() = request("GET", "admin/hosted/autoUnload").json["canAutoUnload"].asBoolean()
        assertEquals(false, canUnload())
    }
}
