/*
 * Drives the admin workflow routes to check a bundled workflow's lifecycle. After start its rules
 * hold their shipped scripts. Editing or deleting a rule flips the restore status to false, and an
 * admin restore brings the scripts back. isDefault and scripts read shared server state, so the
 * steps must run in this order: each assertion depends on the edits made before it.
 */
package jetbrains.youtrack.workflow.loaders

import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class PredefinedWorkflowsTest {
    private fun isDefault() = request("GET", "admin/workflows/restoreStatus").json["isDefault"].asBoolean()

    private fun scripts(id: String) = request("GET", "admin/workflows/$id/rules").json.associate { it["name"].asText() to it["script"].asText() }

    @Test
    fun `a bundled workflow is there after the start, a change makes it restorable, the restore brings back its files, and it is not deleted`() {
        // single fails the test unless exactly one listed workflow carries the bundled name.
        val id = request("GET", "admin/workflows").json.single { it["name"].asText() == TestHost.BUNDLED }["id"].asText()
        assertEquals(mapOf("first" to "exports.x = 1;", "second" to "exports.y = 2;"), scripts(id))
        assertEquals(true, isDefault())

        assertEquals(200, request("POST", "admin/workflows/$id/rules/first", """{"script": "exports.x = 3;"}""").status)
        assertEquals(200, request("DELETE", "admin/workflows/$id/rules/second").status)
        assertEquals(false, isDefault())
        // Deleting the bundled workflow is refused with 403, even once it has been modified.
        assertEquals(403, request("DELETE", "admin/workflows/$id").status)
        val reader = TestHost.unique("reader-")
        request("POST", "users", """{"login": "$reader", "permissions": ["READ_PROJECT"]}""")
        // A user with only READ_PROJECT may not restore, so the edited scripts are still in place
        // for the admin restore below.
        assertEquals(403, request("POST", "admin/workflows/restoreStatus", """{"isDefault": true}""", reader).status)

        // The restore reply itself already reports isDefault as true, before the scripts are read
        // back.
        assertEquals(true, request("POST", "admin/workflows/restoreStatus", """{"isDefault": true}""").json["isDefault"].asBoolean())
        assertEquals(mapOf("first" to "exports.x = 1;", "second" to "exports.y = 2;"), scripts(id))
    }
}
