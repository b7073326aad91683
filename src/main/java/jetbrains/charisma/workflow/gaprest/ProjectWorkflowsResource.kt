/*
 * Serves the workflows used by a project as a REST sub-resource under "workflows", with read
 * access checked when the resource is built. Saving a usage binds it to this project and attaches
 * its workflow. Deleting removes the project's plugin configuration for that workflow. Listing
 * asks the available-plugins service which of the project's plugins pass the request's filter and
 * wraps each one in a new WorkflowUsage.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.plugin.PluginResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.exception.LocalizedFieldException
import jetbrains.youtrack.gaprest.exception.fieldRequiredError
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.plugins
import jetbrains.youtrack.scripts.service.AvailablePluginsProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlin.reflect.KClass

class ProjectWorkflowsResource : PluginResource<Project> {
    override val path: String = "workflows"

    override fun invoke(item: Project): Any {
        assertAccess(item.canUpdate() || security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
        return object : RootEntitySequenceResource<WorkflowUsage> {
            override val baseType: KClass<out WorkflowUsage>
                get() = WorkflowUsage::class

            override fun doApply(entity: WorkflowUsage): WorkflowUsage {
                // The generic apply runs first, so the submitted fields are set before the project
                // is forced to this one and the workflow is checked.
                val usage = super.doApply(entity)
                usage.project = item;
                // A usage without a workflow is rejected with a localized field-required error on
                // "workflow", after the generic apply has already run.
                val workflow = usage.workflow ?:
                        throw LocalizedFieldException("workflow", WorkflowUsage::class.java, fieldRequiredError(WorkflowUsage::class.java, "workflow"), "WorkflowUsage.workflow_is_required")
                // The attach happens only after the workflow is known to be present.
                workflow.xdEntity.attach(item.xdEntity)
                return usage
            }

            override fun doDelete(entity: WorkflowUsage) {
                // Only a configuration matching both this project and the usage's workflow is
                // deleted. If no configuration matches, the call does nothing.
                XdProjectPluginConfiguration.query(XdProjectPluginConfiguration::project.eq(item.xdEntity).
                        and(XdProjectPluginConfiguration::plugin.eq(entity.workflow?.xdEntity))).firstOrNull()?.delete()
            }

            override fun getAll(): Sequence<WorkflowUsage> {
                // The filter comes from the current request, so the listing depends on its
                // parameters.
                val filter = WorkflowsResource.getWorkflowFilterFromReq()
                // beans are registered under the simple class name with a lowercase first letter
                val beanName = AvailablePluginsProvider::class.java.simpleName
                // For example, "AvailablePluginsProvider" becomes "availablePluginsProvider". The
                // cast throws if the bean has another type.
                val provider = ServiceLocator.getBean(beanName.take(1).lowercase() + beanName.drop(1)) as AvailablePluginsProvider
                return provider.getAvailablePlugins(item.xdEntity.plugins, filter).toList().map {
                    // Each listed usage is bound to this project, and only its workflow is filled
                    // in.
                    WorkflowUsage(item).apply {
                        workflow = XodusDatabase.wrap(Workflow::class.java, it.entity)
                    }
                }.asSequence()
            }

            override fun assertUpdateAccess() {
                item.assertUpdateSettingsAccess()
            }

            override fun assertDeleteAccess(entity: WorkflowUsage?) = assertUpdateAccess()
        }
    }
}
