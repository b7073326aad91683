/*
 * Checks the admin statistics counters by difference. statistics reads every counter under
 * state.Workflow plus the workflow.jsImported feature, or 0 when that is absent. It is taken
 * before and after importing two packages, attaching both and auto-attaching one. Comparing deltas
 * keeps the test independent of packages other tests leave behind.
 */
package jetbrains.youtrack.workflow.statistics

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowStatisticsProviderTest {
    private fun statistics() = request("GET", "admin/statistics").json.let { json ->
        json["state"]["Workflow"].fields().asSequence().associate { it.key to it.value.asInt() } +
            ("jsImported" to (json["features"]["workflow.jsImported"]?.asInt() ?: 0))
    }

    @Test
    fun `statistics count the imported, attached, auto-attached and bundled packages`() {
        val before = statistics()
        val project = TestHost.project().xdId
        val rule = "rule" to "exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'r', action: function() {} });"
        // One name carries the @jetbrains/ prefix and one does not; the expected deltas count only
        // the first as supplied.
        val ids = listOf(TestHost.unique("@jetbrains/bundled-"), TestHost.unique("custom-")).map { name ->
            TestHost.upload("admin/workflows/import", TestHost.zip(name, rule)).json["id"].asText()
        }
        ids.forEach { request("POST", "admin/workflows/$it/projects", """{"id": "$project"}""") }
        request("POST", "admin/workflows/${ids[1]}", """{"autoAttach": true}""")

        val after = statistics()
        // autoAttach is turned off again after the reading, so it does not affect later tests.
        request("POST", "admin/workflows/${ids[1]}", """{"autoAttach": false}""")
        // Expected deltas: 2 JS packages attached, 1 of them supplied, 1 auto-attached, 2 imports.
        // getValue fails if a counter was absent before.
        assertEquals(mapOf("ytsa-AutoAttachedScriptPackages" to 1, "ytsa-JSAttachedScriptPackages" to 2, "ytsa-MPSAttachedScriptPackages" to 0,
            "ytsa-VisualAttachedScriptPackages" to 0, "ytsa-JSSuppliedAttachedScriptPackages" to 1,
            "ytsa-MPSSuppliedAttachedScriptPackages" to 0, "jsImported" to 2), after.mapValues { it.value - before.getValue(it.key) })
    }
}
