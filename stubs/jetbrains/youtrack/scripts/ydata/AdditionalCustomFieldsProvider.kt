// Stand-in for the host product's providers of fields a project has besides its custom fields (beans of this type).
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.exodus.entitystore.Entity

interface AdditionalCustomFieldsProvider {
    fun getAdditionalCustomFieldsNoBundles(project: Entity): Iterable<YCustomField>
}
