/*
 * Spring service that passes each add, removal and update of a project custom field to the
 * matching loadedRulesLocal handler; updates pass both the old and the current value.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import org.springframework.stereotype.Service

@Service
internal class ProjectCustomFieldListener : BaseWorkflowEntityListener<XdProjectCustomField>(XdProjectCustomField) {

    override fun added(added: XdProjectCustomField) {
        loadedRulesLocal.customFieldAdded(added)
    }

    override fun removed(removed: XdProjectCustomField) {
        loadedRulesLocal.customFieldRemoved(removed)
    }

    override fun updated(old: XdProjectCustomField, current: XdProjectCustomField) {
        loadedRulesLocal.customFieldChanged(old, current)
    }

}
