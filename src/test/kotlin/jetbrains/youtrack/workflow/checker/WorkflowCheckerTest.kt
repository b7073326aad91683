/*
 * Tests the workflow checker through the admin REST API. It covers the problems reported when a
 * project can't meet a rule's requirements, and the endpoint that resolves them together with its
 * not-found and permission answers. It also covers the uniqueness problem between two action rules
 * that share a command, and how requirements and missing-link problems behave as hash-set
 * elements. problems() flattens a project's rule usages into one property per problem. The helper
 * below it posts a single problem id and returns only the status code.
 */
package jetbrains.youtrack.workflow.checker

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import jetbrains.youtrack.workflow.TestHost.unique
import jetbrains.youtrack.workflow.checker.problem.NoSuchIssueLinkProblem
import jetbrains.youtrack.workflow.model.Rule
import jetbrains.youtrack.workflow.requirement.FieldRequirement
import jetbrains.youtrack.workflow.requirement.TypeRequirement
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class WorkflowCheckerTest {
    /**
     * Each usage in the workflowRules reply carries a problems array, and the chosen property is
     * taken from every entry. An empty list therefore means no usage in the project reports any
     * problem.
     */
    private fun problems(project: XdProject, property: String = "id") =
        request("GET", "admin/projects/${project.xdId}/workflowRules").json.flatMap { usage -> usage["problems"].map { it[property].asText() } }

    /**
     * Sends a one-element array of problem ids, as root unless another login is given.
     */
    private fun fix(id: String, user: String = "root") = request("POST", "admin/workflows/fix", """[{"id": "$id"}]""", user = user).status

    @Test
    fun `a rule needing a field the project lacks shows the problem, and its permitted fix creates and attaches the field`() {
        val field = unique("Flavor")
        val project = TestHost.project()
        // The requirement asks for an enum field with the unique name and one value, Sweet. The
        // project lacks that field, so one problem is expected, with key field_<name>_EnumField.
        val workflow = TestHost.install(project, unique("needs"), "needs" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({ title: 'needs', guard: function() { return true; }, action: function() {},
              requirements: { F: { type: entities.EnumField.fieldType, name: '$field', Sweet: {} } } });
        """)
        assertEquals(listOf("field_${field}_EnumField"), problems(project, "problemKey"))
        val problem = problems(project).single()

        // An unknown id gives 404. A user holding only READ_PROJECT gets 403 on a real problem.
        assertEquals(404, fix("no-such-problem"))
        val viewer = transactional { XdUser.new { login = unique("viewer"); permissions = "READ_PROJECT" } }.login
        assertEquals(403, fix(problem, viewer))
        // the same problem in another project is fixed there
        val other = TestHost.project()
        transactional { workflow.attach(other) }
        assertEquals(204, fix(problems(other).single()))
        assertEquals(emptyList(), problems(other))
        assertEquals(listOf("Sweet"), transactional { (getProjectCustomField(other, field) as XdBundleProjectCustomField).bundle.values.toList().map { it.name } })
        assertEquals(listOf(problem), problems(project))
        // then the field that exists is attached
        assertEquals(204, fix(problem))
        assertEquals(emptyList(), problems(project))
    }

    @Test
    fun `of two action rules with one command, the newer one shows the uniqueness problem once`() {
        val project = TestHost.project()
        fun action() = """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.action({ title: 'twice', command: 'twice', guard: function() { return true; }, action: function() {} });
        """
        val first = unique("first")
        TestHost.install(project, first, "twice" to action())
        // The pause keeps the two installs from sharing a timestamp, so the second is strictly
        // newer.
        Thread.sleep(5)
        TestHost.install(project, unique("second"), "twice" to action())
        // Exactly one problem is expected in total, and its key names the first workflow's twice
        // rule.
        assertEquals(listOf("action_$first/twice"), problems(project, "problemKey"))
    }

    @Test
    fun `equal requirements, and problems of one missing link from two requirements, are merged in a set`() {
        val project = TestHost.project()
        // A trivial rule is installed only to obtain a Rule object for building problems.
        val plugin = TestHost.install(project, unique("links"), "r" to "exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'r', action: function() {} });")
        val rule = transactional { loadedPluggableObjectsLocal.getPluggableObject(plugin.entries.first()) as Rule }
        fun type(vararg values: String) = TypeRequirement("IssueLinkPrototype").apply { this.values = values.toList() }
        // Two requirements whose values differ only in order collapse into one set element.
        assertEquals(1, hashSetOf(type("a", "b"), type("b", "a")).size)
        fun problem(type: TypeRequirement) = NoSuchIssueLinkProblem(rule, project, type, FieldRequirement("Duplicate").apply { this.type = TypeRequirement("IssueLinkPrototype", true) })
        // Two problems that differ only in link type, but share the missing "Duplicate" link
        // requirement, count as one.
        assertEquals(1, transactional { hashSetOf(problem(type("a")), problem(type("b"))).size })
    }
}
