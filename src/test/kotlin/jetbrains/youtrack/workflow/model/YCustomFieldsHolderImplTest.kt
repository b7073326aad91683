/*
 * Checks that the yCustomFieldsHolder bean, taken from the running host's Spring context, follows
 * a project's fields live. A field attached through REST appears, a changed localized name shows
 * through, and deleting the project field empties the list.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.youtrack.api.scripts.wrappers.IterableWrapperFactory
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.model.YCustomFieldsHolder
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class YCustomFieldsHolderImplTest {
    @Test
    fun `the holder lists a project's fields as they are added, renamed and removed`() {
        val project = TestHost.project()
        val field = TestHost.unique("Held")
        request("POST", "admin/customFieldSettings/customFields", """{"name": "$field", "type": "enum", "values": ["A"]}""")
        request("POST", "admin/projects/${project.xdId}/customFields", """{"field": {"name": "$field"}}""")
        val holder = TestHost.host.context.getBean("yCustomFieldsHolder") as YCustomFieldsHolder
        // names wraps the project entity with an empty IterableWrapperFactory and maps each field
        // to its localizedName, falling back to name. The !! fails the test if the holder gives
        // null.
        fun names() = transactional { holder[PersistentEntityWrapper.wrap(project.entity, object : IterableWrapperFactory {})]!!.map { it.localizedName ?: it.name } }
        assertEquals(listOf(field), names())
        // Only localizedName changes, so the "!" in the next result proves the localized name is
        // read first.
        transactional { jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype.findPrototype(field)!!.localizedName = "$field!" }
        assertEquals(listOf("$field!"), names())
        transactional { jetbrains.charisma.customfields.persistence.getProjectCustomField(project, field)!!.delete() }
        // The project held only this field, as the first assertion showed, so the list ends empty.
        assertEquals(emptyList(), names())
    }
}
