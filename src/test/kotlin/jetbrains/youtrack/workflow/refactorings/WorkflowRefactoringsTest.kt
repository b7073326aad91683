/*
 * Checks the registered refactorings. Both names are recorded as applied after start. A second
 * runRefactorings pass runs none of them and leaves the data alone. Calling the timer bean's apply
 * directly still converts a date-typed "Timer time" field to dateTime.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.persistent.XdApplicationMetaData
import jetbrains.youtrack.refactoring.runRefactorings
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowRefactoringsTest {
    /**
     * Reads the type of the single global field named "Timer time". single fails the test if there
     * is none or more than one.
     */
    private fun timerType() = request("GET", "admin/customFieldSettings/customFields").json.single { it["name"].asText() == "Timer time" }["type"].asText()

    @Test
    fun `the registered migrations ran at the start, are recorded as applied, and a second pass does not run them again`() {
        val project = TestHost.project()
        // registered: the refactoring beans; the list of WorkflowRefactorings is empty
        val registered = listOf("RefactoringFixTimerTimeType", "RefactoringGetRidOfScriptTitle")
        // Each name is checked in the application metadata and used as the failure message.
        transactional { registered.forEach { assertTrue(XdApplicationMetaData.get().isApplied(it), it) } }

        // data the timer migration converts: a date field "Timer time" of a project with the work timer attached
        request("POST", "admin/customFieldSettings/customFields", """{"name": "Timer time", "type": "date"}""")
        request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "Timer time"}}""")
        // The package name of the work timer is what ties the project to the timer data the
        // migration converts.
        TestHost.install(project, "@jetbrains/youtrack-workflow-work-timer", "timer" to """
            var entities = require('@jetbrains/youtrack-scripting-api/entities');
            exports.rule = entities.Issue.onChange({ title: 'Timer', action: function(ctx) {} });
        """)
        // The empty result shows nothing ran again, and the field is still date.
        assertEquals(emptyList(), runRefactorings(TestHost.host.context))
        assertEquals("date", timerType())

        // apply is called on the bean directly, bypassing the applied record, so the conversion
        // runs now.
        transactional { TestHost.host.context.getBean(RefactoringFixTimerTimeType::class.java).apply(XdApplicationMetaData.get()) }
        assertEquals("dateTime", timerType())
    }
}
