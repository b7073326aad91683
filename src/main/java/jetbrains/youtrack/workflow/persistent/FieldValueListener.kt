/*
 * Reacts to XdField changes through CommonFieldValueListener, giving it the name property and a
 * query for the bundle project custom fields that share the field's bundle.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import kotlinx.dnq.query.filter
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Service

@Service
class FieldValueListener :
    CommonFieldValueListener<XdField>(
        XdField,
        XdField::name,
        { field -> XdBundleProjectCustomField.filter { it.bundle.eq(field.bundle) } }
    ) {
    override fun updated(old: XdField, current: XdField) {
        super.updated(old, current)
        // A field whose bundle was just cleared is handled as removed, after the common update
        // handling has already run.
        if (old.hasChanges(XdField::bundle) && current.bundle == null)
            removed(old)
    }
}
