/*
 * Defines the singleton system user that runs workflows, stored through the legacy store
 * container. On first creation, initSingleton applies the shared super-user setup, derives the
 * login and password from a fixed prefix plus a random number, and then sets the localized display
 * name.
 */
package jetbrains.youtrack.workflow.persistence

import java.security.SecureRandom
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.LocalizedUser
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiJsIgnore
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.persistent.XdSuperUser
import kotlinx.dnq.singleton.XdSingletonEntityType

@ApiClass
@ApiJsIgnore
class XdWorkflowUser(entity: Entity) : XdSuperUser(entity), LocalizedUser {
    override val isSystem = true

    /**
     * Sets fullName from the localizer's message for the workflow user.
     */
    override fun localize() {
        fullName = localizer.localizedMsg("WorkflowUser.YouTrack_Workflow")
    }


    companion object : XdSingletonEntityType<XdWorkflowUser>("WorkflowUser", LegacyStoreContainer) {
        private const val WORKFLOW_USER_LOGIN = "workflow_user_"

        override fun XdWorkflowUser.initSingleton() {
            XdSuperUser.doInit(this)
            // The absolute value of a random integer is used as a decimal suffix, so a draw of
            // 12345 gives login workflow_user_12345.
            val id = Math.abs(SecureRandom().nextInt()).toString()
            login = WORKFLOW_USER_LOGIN + id
            password = WORKFLOW_USER_LOGIN + id
            localize()
        }
    }
}
