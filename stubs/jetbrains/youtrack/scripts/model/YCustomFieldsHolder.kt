// Stand-in for the host product's interface of the cache of custom fields that the scripting type system reads.
package jetbrains.youtrack.scripts.model

import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.youtrack.scripts.wrappers.PersistentEntityWrapper

interface YCustomFieldsHolder {
    /** The fields of every project */
    fun get(): Array<YCustomField>

    /** The fields of the wrapped project */
    operator fun get(project: PersistentEntityWrapper): Array<YCustomField>?
}
