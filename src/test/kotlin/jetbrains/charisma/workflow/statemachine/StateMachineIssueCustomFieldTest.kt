/*
 * Checks how an issue field driven by a state machine behaves over REST. Such a field is typed
 * StateMachineIssueCustomField and lists the events possible from the current state along with all
 * transitions. It moves only by an event, running that transition's action, and refuses a direct
 * value. Fields without a machine stay plain. The second test sets the value through the issue's
 * fields map, where the host picks the event that leads to the value. The field and machine
 * helpers build fixtures directly in transactions.
 */
package jetbrains.charisma.workflow.statemachine

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import org.junit.jupiter.api.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

class StateMachineIssueCustomFieldTest {
    /**
     * An existing prototype is reused by name, so a field of the same name in two projects shares
     * one prototype; the bundle is filled with new values of the type's value class.
     */
    private fun field(project: XdProject, name: String, type: String, vararg values: String) = transactional {
        XdBundleProjectCustomField.new {
            this.project = project
            prototype = XdCustomFieldPrototype.findPrototype(name) ?: XdCustomFieldPrototype.new { this.name = name; typeName = type }
            bundle = XdBundle.new { values.forEach { n -> this.values.add(XdCustomFieldPrototype.valueTypeOf(type).new { this.name = n }) } }
        }
    }

    /** A project whose state field (the name returned) is driven by a machine: Open -fix-> Fixed -reopen-> Open; Closed is no state of it */
    private fun machine(project: XdProject): String {
        val stage = TestHost.unique("Stage")
        // Closed is in the bundle but is no state of the machine, which lets the second test ask
        // for an unreachable value.
        field(project, stage, "state", "Open", "Fixed", "Closed")
        // Package and module are both named "machine", which is why the refusal message reads
        // "machine/machine".
        TestHost.install(project, "machine", "machine" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.stateMachine({ title: 'machine', fieldName: '$stage', states: {
              Open: { initial: true, transitions: { fix: { targetState: 'Fixed', action: function(ctx) { ctx.issue.summary = 'fixed'; } } } },
              Fixed: { transitions: { reopen: { targetState: 'Open' } } } } });
        """)
        return stage
    }

    @Test
    fun `a state machine field lists its events, moves by an event and refuses a direct value, other fields stay plain`() {
        val project = TestHost.project()
        val stage = machine(project)
        field(project, "Kind", "enum", "Bug", "Task")
        // idReadable is the identifier used in the REST paths below.
        val issue = TestHost.issue(project, "hello").idReadable
        val fields = TestHost.request("GET", "issues/$issue/customFields").json
        val state = fields.first { it["name"].asText() == stage }
        assertEquals("StateMachineIssueCustomField", state["\$type"].asText())
        assertEquals("Open", state["value"]["name"].asText())
        // From Open only fix is possible, and its presentation is the target state.
        assertEquals(listOf("fix" to "Fixed"), state["possibleEvents"].map { it["id"].asText() to it["presentation"].asText() })
        // Transition ids take the form from-event-to.
        assertEquals(setOf("Open-fix-Fixed", "Fixed-reopen-Open"), state["allTransitions"].map { it["id"].asText() }.toSet())

        val path = "issues/$issue/customFields/${state["id"].asText()}"
        // Moving is requested by event id, not by target value.
        val moved = TestHost.request("POST", path, """{"event": {"id": "fix"}}""")
        assertEquals("Fixed", moved.json["value"]["name"].asText())
        // The fix transition's action set the summary, proving the action ran.
        assertEquals("fixed", TestHost.request("GET", "issues/$issue").json["summary"].asText())
        // A direct value is refused and the state stays Fixed.
        val refused = TestHost.request("POST", path, """{"value": {"name": "Open"}}""")
        assertEquals(400, refused.status)
        assertContains(refused.json["error_description"].asText(), "can't be changed directly")
        assertEquals("Fixed", TestHost.request("GET", path).json["value"]["name"].asText())

        // Kind is addressed by name in the path and behaves as an ordinary single-value field.
        val kind = TestHost.request("POST", "issues/$issue/customFields/Kind", """{"value": {"name": "Task"}}""").json
        assertEquals("DatabaseSingleValueIssueCustomField" to "Task", kind["\$type"].asText() to kind["value"]["name"].asText())
        // The other project has a field of the same name but no machine attached, so that field
        // accepts a direct value.
        val other = TestHost.project()
        field(other, stage, "state", "Open", "Fixed", "Closed")
        val plain = TestHost.request("POST", "issues/${TestHost.issue(other, "plain").idReadable}/customFields/$stage", """{"value": {"name": "Fixed"}}""").json
        assertEquals("DatabaseSingleValueIssueCustomField" to "Fixed", plain["\$type"].asText() to plain["value"]["name"].asText())
    }

    @Test
    fun `the host sets a state machine field by the event that leads to the value, or refuses it`() {
        val project = TestHost.project()
        val stage = machine(project)
        val issue = TestHost.issue(project, "hello").idReadable
        // The host finds fix as the event leading from Open to Fixed and runs its action, so the
        // summary changes too.
        val moved = TestHost.request("POST", "issues/$issue", """{"fields": {"$stage": "Fixed"}}""").json
        assertEquals("Fixed" to "fixed", moved["fields"][stage].asText() to moved["summary"].asText())
        // No transition from Fixed reaches Closed; the message names the package/module and the
        // current state.
        val refused = TestHost.request("POST", "issues/$issue", """{"fields": {"$stage": "Closed"}}""")
        assertEquals(400, refused.status)
        assertContains(refused.json["error_description"].asText(), "no transition of machine/machine leads there from Fixed")
    }
}
