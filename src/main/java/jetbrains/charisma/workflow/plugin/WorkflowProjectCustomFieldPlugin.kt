/*
 * Exposes workflow state machine data for one project custom field. Each result is computed lazily
 * and stored in maps the caller passes in, keyed by field, so plugin instances that share the maps
 * reuse one lookup. The bundle-value view reads the dependent machines through their own getter,
 * so it fills that cache too.
 */
package jetbrains.charisma.workflow.plugin

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.customfields.complex.common.BaseBundleProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.ProjectCustomFieldPlugin
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.workflow.model.StateMachine
import java.util.HashMap

/**
 * The getters below write into these maps, so the caller owns them and decides how long results
 * stay cached.
 */
open class WorkflowProjectCustomFieldPlugin(
    @get:JsonIgnore val projectCustomField: ProjectCustomField,
    @get:JsonIgnore val fieldsWithStateMachines: HashMap<ProjectCustomField, Collection<StateMachineBean>>,
    @get:JsonIgnore val fieldsWithDependentStateMachines: HashMap<ProjectCustomField, Collection<StateMachineBean>>,
    @get:JsonIgnore val valuesWithDependentStateMachinesCache: HashMap<ProjectCustomField, Collection<BundleElementWithDependentMachines>>
) : Entity(), ProjectCustomFieldPlugin {

    override val id: String = clazz.name

    override val isAccessible: Boolean
        get() = projectCustomField.canAccess()

    override val hasStateMachine: Boolean
        get() = stateMachine != null

    override val stateMachine: StateMachineBean?
        get() {
            // An empty list is cached when the field has no state machine, so a miss is not looked
            // up again.
            val fieldStateMachine = fieldsWithStateMachines.getOrPut(projectCustomField) {
                val stateMachine = StateMachine.getStateMachine(projectCustomField.xdEntity)
                if (stateMachine != null)
                    listOf(StateMachineBean(stateMachine, projectCustomField))
                else
                    emptyList()
            }
            return fieldStateMachine.firstOrNull()
        }

    override val dependentStateMachines: Collection<StateMachineBean>
        get() {
            return fieldsWithDependentStateMachines.getOrPut(projectCustomField) {
                StateMachine.getDependantStateMachines(projectCustomField.xdEntity).map {
                    StateMachineBean(
                        it,
                        projectCustomField
                    )
                }
            }
        }

    /**
     * Null for non-bundle fields; otherwise keeps the bundle values that some dependent machine
     * has child machines for, matched by name or presentation. With values Open and Fixed and a
     * machine keyed only by Fixed, one element results.
     */
    override val valuesWithDependentStateMachines: Collection<BundleElementWithDependentMachines>?
        get() = if (projectCustomField !is BaseBundleProjectCustomField<*>) null else valuesWithDependentStateMachinesCache.getOrPut(
            projectCustomField
        ) {
            val bundle = projectCustomField.bundle
            bundle.values.map {
                BundleElementWithDependentMachines(it,
                    dependentStateMachines.filter { machine -> machine.machine.childMachines.containsKey(it.name) || machine.machine.childMachines.containsKey(it.xdEntity.presentation) })
            }.filterNot { el -> el.machines.isEmpty() }
        }
}
