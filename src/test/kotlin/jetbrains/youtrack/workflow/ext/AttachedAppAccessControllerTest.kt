/*
 * Checks that workflow administration is refused when the acting user lacks permissions. Changing
 * a workflow attached to a project the user can't update gives 403 with a message that names that
 * project, while root may still change it. A user with only READ_PROJECT gets 403 on create,
 * change, attach and delete. user() creates a user with the given permission strings and returns
 * its unique login.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.workflow.TestHost
import jetbrains.youtrack.workflow.TestHost.request
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class AttachedAppAccessControllerTest {
    /**
     * Each permission is quoted and joined with ", ", so user("A", "B") sends ["A", "B"].
     */
    private fun user(vararg permissions: String) = TestHost.unique("user").also { login ->
        request("POST", "users", """{"login": "$login", "permissions": [${permissions.joinToString { "\"$it\"" }}]}""")
    }

    @Test
    fun `a workflow attached to a project the user can't update can't be changed by that user`() {
        val name = TestHost.unique("guarded-")
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(name, "noop" to """
            exports.rule = require('@jetbrains/youtrack-scripting-api/entities').Issue.onChange({ title: 'Noop', action: function(ctx) {} });
        """)).json["id"].asText()
        val (mine, other) = listOf(TestHost.project(), TestHost.project())
        listOf(mine, other).forEach { request("POST", "admin/workflows/$workflow/projects", """{"id": "${it.xdId}"}""") }
        // Grants UPDATE_PROJECT only on mine, in the PERMISSION:shortName form, so other stays
        // read-only for this user.
        val half = user("READ_PROJECT", "UPDATE_PROJECT:${transactional { mine.shortName }}")

        val refused = request("POST", "admin/workflows/$workflow", """{"title": "Mine"}""", user = half)
        assertEquals(403, refused.status)
        // The message lists only other, the one attached project this user can't update.
        assertEquals("Can't change app $name because it's attached to projects that you can't update: ${transactional { other.name }}",
            refused.json["error_description"].asText())
        // No user is given, so this request runs as root and succeeds.
        assertEquals(200, request("POST", "admin/workflows/$workflow", """{"title": "Root's"}""").status)
    }

    @Test
    fun `a user without the permissions can't create, change, attach or delete a workflow`() {
        // The workflow is uploaded with no rule entries, which is enough to attach and delete it.
        val workflow = TestHost.upload("admin/workflows/import", TestHost.zip(TestHost.unique("locked-"))).json["id"].asText()
        val project = TestHost.project().xdId
        val reader = user("READ_PROJECT")
        // All four requests are sent before any status is compared, so each runs whatever the
        // others return.
        assertEquals(listOf(403, 403, 403, 403), listOf(
            request("POST", "admin/workflows", """{"name": "${TestHost.unique("new-")}"}""", user = reader),
            request("POST", "admin/workflows/$workflow", """{"title": "x"}""", user = reader),
            request("POST", "admin/workflows/$workflow/projects", """{"id": "$project"}""", user = reader),
            request("DELETE", "admin/workflows/$workflow", user = reader)).map { it.status })
    }
}
