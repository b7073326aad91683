/*
 * Serves a project's workflow rule usages as a REST sub-resource under "workflowRules", built for
 * one project on each invoke. Reading needs project update rights or ADMIN_READ_APP. Listing wraps
 * the project's plugin entry configurations. Applying attaches the referenced rule to the project
 * and copies the submitted fields onto the resulting configuration. Deleting detaches the rule,
 * and any write needs settings-update access.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.detach
import jetbrains.youtrack.scripts.persistent.pluginEntryConfigurations
import kotlinx.dnq.toXd
import kotlin.reflect.KClass

class ProjectWorkflowRulesResource : PluginResource<Project> {
    override val path: String = "workflowRules"

    override fun invoke(item: Project): RootEntitySequenceResource<WorkflowRuleUsage> {
        // Either right is enough to read; writes are checked again by assertUpdateAccess.
        assertAccess(item.canUpdate() || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        return object : RootEntitySequenceResource<WorkflowRuleUsage> {
            override val baseType: KClass<out WorkflowRuleUsage>
                get() = WorkflowRuleUsage::class

            override fun doApply(entity: WorkflowRuleUsage): WorkflowRuleUsage {
                // The request only references a rule: find resolves it to a stored WorkflowRule,
                // and attach returns the configuration binding it to this project. A null rule
                // fails here.
                val configuration = entity.rule!!.find<WorkflowRule>().xdEntity.attach(item.xdEntity)
                return XodusDatabase.wrap(WorkflowRuleUsage::class.java, configuration.entity).also {
                    // The other submitted fields go onto the wrapped stored configuration, so the
                    // returned object is the persisted one, not the request body.
                    it.updateFrom(entity)
                }
            }

            override fun doDelete(entity: WorkflowRuleUsage) {
                entity.rule!!.xdEntity.detach(item.xdEntity)
            }

            override fun getAll(): Sequence<WorkflowRuleUsage> {
                return item.entity.toXd<XdProject>().pluginEntryConfigurations.map {
                    XodusDatabase.wrap(WorkflowRuleUsage::class.java, it.entity)
                }.asSequence()
            }

            // Deleting needs the same settings-update access as updating, whatever entity is
            // passed.
            override fun assertDeleteAccess(entity: WorkflowRuleUsage?) = assertUpdateAccess()

            override fun assertUpdateAccess() {
                item.assertUpdateSettingsAccess()
            }
        }
    }
}
