/*
 * Defines a transient singleton super user for workflows, initialized with a randomized login, a
 * generated password and a localized full name.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.security.AllowAllSecurity
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.workflow.Localization
import kotlinx.dnq.singleton.XdSingletonEntityType
import java.util.Random
import kotlin.math.abs

@ApiClass
@ApiJsIgnore
@AllowAllSecurity
class XdWorkflowUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdSingletonEntityType<XdWorkflowUser>("WorkflowUser", TransientStoreContainer) {
        private const val WORKFLOW_USER_LOGIN = "workflow_user_"

        override fun XdWorkflowUser.initSingleton() {
            XdSuperUser.doInit(this)
            // The random suffix makes the login vary between initializations, for example
            // workflow_user_48213.
            val id = abs(Random().nextInt()).toString()
            login = "${WORKFLOW_USER_LOGIN}$id"
            PasswordGenerator.generateFor(this)
            localize()
        }
    }

    /**
     * Sets only the display name from Localization and leaves the login and password untouched.
     */
    fun localize() {
        fullName = Localization.workflowUser()
    }

}
