/*
 * Presents a workflow state machine bound to one project custom field as a REST entity. Its id,
 * package and rule name come from the machine's plugin entry, and getStateMachineField looks up,
 * by field name, the project field the machine refers to.
 */
package jetbrains.charisma.workflow.plugin

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.workflow.gaprest.Workflow
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.workflow.model.StateMachine

class StateMachineBean(
        @get:JsonIgnore
        internal val machine: StateMachine,
        @get:JsonIgnore
        internal val field: ProjectCustomField
) : DelegateProvider<StateMachineBean>() {
    override fun getId(): String = machine.xdPluginEntry.xdId

    fun getScriptPackage(): Workflow {
        return XodusDatabase.wrap(Workflow::class.java, machine.xdPluginEntry.plugin.entity)
    }

    fun getName(): String = machine.name

    fun getScriptName(): RuleFullName {
        return RuleFullName(machine.xdPluginEntry.fullName)
    }

    fun getFieldName(): String = machine.fieldName

    fun getStateMachineField(): DatabaseEntity {
        // Scans the custom fields of the bound field's project and returns the first whose field
        // name or localized name equals the machine's field name, ignoring case; first throws if
        // none matches.
        return field.project!!.customFields.first { projectField: DatabaseEntity ->
            val field = projectField as? ProjectCustomField
            field?.let {
                getFieldName().equals(it.field!!.name, ignoreCase = true)
                        || getFieldName().equals(it.field?.localizedName ?: "", ignoreCase = true)
            } ?: false
        }
    }

    override fun isAccessible(): Boolean = field.canAccess()
}
