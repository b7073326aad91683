/*
 * Subclasses give the string property that identifies a value and a query for the project custom
 * fields that use it. Each hook turns the entity into that string and those fields, then reports
 * them to the shared loaded-rules registry.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.util.hasChanges

/**
 * Notifies loaded rules about added, removed and changed values of the project custom fields that use them.
 */
abstract class CommonFieldValueListener<T : XdEntity>(
    entityType: XdEntityType<out T>,
    private val identifyingProperty: KProperty1<T, String>,
    private val usedInPCFs: (T) -> XdQuery<out XdProjectCustomField>
) : BaseWorkflowEntityListener<T>(entityType) {

    override fun added(added: T) {
        // Fields that are still new are left out of the add notice, and on removal fields already
        // removed are left out.
        loadedRulesLocal.customFieldValueAdded(pcfsIterable(added).filter { !it.isNew }, identifyingProperty.get(added))
    }

    override fun removed(removed: T) {
        loadedRulesLocal.customFieldValueRemoved(pcfsIterable(removed).filter { !it.isRemoved }, identifyingProperty.get(removed))
    }

    override fun updated(old: T, current: T) {
        // Only a change to the identifying property is reported, with the old string read from old
        // and the new one from current.
        if (old.hasChanges(identifyingProperty)) {
            loadedRulesLocal.customFieldValueChanged(pcfsIterable(current), old.getValue(), current.getValue())
        }
    }

    private fun pcfsIterable(o: T): Iterable<XdProjectCustomField> = usedInPCFs(o).asIterable()
    private fun T.getValue(): String {
        return identifyingProperty.get(this)
    }
}
