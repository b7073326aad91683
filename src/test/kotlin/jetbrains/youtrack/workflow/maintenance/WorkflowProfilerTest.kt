/*
 * Checks that the workflow CPU profiler answers two control paths, the maintenance REST routes and
 * a platform MBean, and that both drive the same profiling flag read from the GET route. An
 * onChange rule that spins in a named JavaScript function is installed. Issues are then created
 * while profiling runs, so the dump must name that function. A user with no permissions is refused
 * both the start and the dump.
 */
package jetbrains.youtrack.workflow.maintenance

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import java.lang.management.ManagementFactory
import javax.management.ObjectName
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowProfilerTest {
    /**
     * The base route: start, stop and dump are sub-paths of it, and GET on it reports the
     * profiling flag.
     */
    private val path = "admin/maintenance/workflowProfiler"

    @Test
    fun `a profile of running rules names their functions, for admins only`() {
        val project = TestHost.project()
        // Two million square roots keep each rule run busy long enough for the profile to catch
        // spinForAWhile.
        TestHost.install(project, TestHost.unique("busy-"), "busy" to """
            function spinForAWhile() { var x = 0; for (var i = 0; i < 2000000; i++) { x += Math.sqrt(i); } return x; }
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'Busy',
              action: function(ctx) { ctx.issue.description = 'spun ' + spinForAWhile(); } });
        """)
        val nobody = TestHost.unique("nobody")
        request("POST", "users", """{"login": "$nobody"}""")
        assertEquals(403, request("POST", "$path/start", user = nobody).status)

        assertEquals(204, request("POST", "$path/start").status)
        assertEquals(true, request("GET", path).json["profiling"].asBoolean())
        // Each created issue fires the onChange rule, giving five runs of the busy function to
        // sample.
        repeat(5) { request("POST", "issues", """{"project": {"id": "${project.xdId}"}, "summary": "s"}""") }
        val dump = request("GET", "$path/dump", accept = "*/*")
        assertTrue("spinForAWhile" in dump.body, "${dump.status} ${dump.body.take(300)}")
        assertEquals(403, request("GET", "$path/dump", user = nobody, accept = "*/*").status)
        // Profiling is stopped here, so the JMX half below starts from a not-profiling state.
        request("POST", "$path/stop?clear=true")
        assertEquals(false, request("GET", path).json["profiling"].asBoolean())

        val jmx = ObjectName("jetbrains.youtrack:type=Workflow,name=WorkflowCPUProfiler")
        ManagementFactory.getPlatformMBeanServer().invoke(jmx, "startProfiling", null, null)
        assertEquals(true, request("GET", path).json["profiling"].asBoolean())
        // The MBean stop operation takes one Boolean argument, so its signature array names
        // java.lang.Boolean.
        ManagementFactory.getPlatformMBeanServer().invoke(jmx, "stop", arrayOf(true), arrayOf("java.lang.Boolean"))
        assertEquals(false, request("GET", path).json["profiling"].asBoolean())
    }
}
