/*
 * Spring service that wraps each project custom field in a workflow plugin, handing it three maps
 * read from gapContextLazy delegates held by this service rather than per-field maps.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPluginExtension
import jetbrains.charisma.persistent.gapContextLazy
import org.springframework.stereotype.Service

@Service
class WorkflowProjectCustomFieldPluginExtension : ProjectCustomFieldPluginExtension {
    val name: String
        get() = "workflow"

    /**
     * Each initializer builds an empty HashMap keyed by ProjectCustomField, so lookups rely on
     * that type's equals and hashCode.
     */
    private val fieldsWithStateMachines by gapContextLazy { HashMap<ProjectCustomField, Collection<StateMachineBean>>() }
    private val fieldsWithDependentStateMachines by gapContextLazy { HashMap<ProjectCustomField, Collection<StateMachineBean>>() }
    private val valuesWithDependentStateMachines by gapContextLazy { HashMap<ProjectCustomField, Collection<BundleElementWithDependentMachines>>() }

    /**
     * Builds a fresh plugin on every call, passing the maps in constructor order.
     */
    override fun get(resource: ProjectCustomField): WorkflowProjectCustomFieldPlugin {
        return WorkflowProjectCustomFieldPlugin(
                resource,
                fieldsWithStateMachines,
                fieldsWithDependentStateMachines,
                valuesWithDependentStateMachines
        )
    }
}
