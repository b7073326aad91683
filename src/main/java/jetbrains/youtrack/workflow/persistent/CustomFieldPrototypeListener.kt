/*
 * When a prototype's name, localizedName or typeName changes, each project field built from it is
 * first reported removed, taken from the old state. It is then reported added, taken from the
 * current state. Other changes send no notice.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class CustomFieldPrototypeListener : BaseWorkflowEntityListener<XdCustomFieldPrototype>(XdCustomFieldPrototype) {
    private val meaningfulProps = listOf(XdCustomFieldPrototype::name, XdCustomFieldPrototype::localizedName, XdCustomFieldPrototype::typeName)
    override fun updated(old: XdCustomFieldPrototype, current: XdCustomFieldPrototype) {
        if (meaningfulProps.any { it -> old.hasChanges(it) }) {
            old.instances.asSequence().forEach { pcf ->
                loadedRulesLocal.customFieldRemoved(pcf)
            }
            current.instances.asSequence().forEach { pcf ->
                loadedRulesLocal.customFieldAdded(pcf)
            }
        }
    }
}
