/*
 * Checks the plugin data that project custom fields report when a state machine depends on a type
 * field. The state field reports its machine, with the field, module and package names. The type
 * field reports the machines that depend on it and the values that select an alternative machine.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowProjectCustomFieldPluginTest {
    @Test
    fun `a machine's field says it has one, and the type field lists the machines and values that depend on it`() {
        // Both fields get unique names, so this test's fields don't clash with other tests on the
        // shared host.
        val (phase, variety) = TestHost.unique("Ph") to TestHost.unique("Var")
        val project = TestHost.project()
        listOf(phase to "\"Open\", \"Done\"", variety to "\"Bug\", \"Task\"").forEach { (name, values) ->
            request("POST", "admin/customFieldSettings/customFields", """{"name": "$name", "type": "state", "values": [$values]}""")
            request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$name"}}""")
        }
        val workflow = TestHost.unique("machines-")
        // defaultMachine covers every type value, and alternativeMachines overrides it for the
        // type value Bug only.
        TestHost.install(project, workflow, "kinds" to """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.stateMachine({ title: 'Kinds',
              stateFieldName: '$phase', typeFieldName: '$variety',
              defaultMachine: { Open: { initial: true, transitions: { close: { targetState: 'Done' } } }, Done: { transitions: {} } },
              alternativeMachines: { Bug: { Open: { initial: true, transitions: { fix: { targetState: 'Done' } } }, Done: { transitions: {} } } } });
        """)
        // Only the first plugin entry of each field is read.
        fun plugin(field: String) = request("GET", "admin/projects/${project.xdId}/customFields/$field").json["plugins"][0]

        val machine = plugin(phase)
        assertEquals(true, machine["hasStateMachine"].asBoolean())
        // scriptName is the module name "kinds", while scriptPackage carries the workflow name
        // given to install.
        assertEquals(listOf(phase, "kinds", workflow, "BaseBundleProjectCustomField"), listOf(machine["stateMachine"]["fieldName"], machine["stateMachine"]["scriptName"]["name"],
            machine["stateMachine"]["scriptPackage"]["name"], machine["stateMachine"]["stateMachineField"]["\$type"]).map { it.asText() })
        val type = plugin(variety)
        // The type field drives no machine itself.
        assertEquals(false, type["hasStateMachine"].asBoolean())
        assertEquals(listOf(phase), type["dependentStateMachines"].map { it["fieldName"].asText() })
        // Only Bug is listed, because Task has no alternative machine and uses the default.
        assertEquals(listOf("Bug"), type["valuesWithDependentStateMachines"].map { it["element"]["name"].asText() })
    }
}
