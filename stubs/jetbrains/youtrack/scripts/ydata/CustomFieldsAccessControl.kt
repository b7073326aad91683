// Stand-in for the host product's scripting type system: the entity types scripts may use.
package jetbrains.youtrack.scripts.ydata

import jetbrains.charisma.persistence.customfields.meta.YClazz
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.visitors.ScriptingApi
import kotlinx.dnq.XdModel

object customFieldsAccessControl {
    /** The type of the given name: an entity type of the store or of the `entities` module */
    fun getYClazz(name: String, domain: AccessControlDomain): YClazz? =
        name.takeIf { XdModel[it] != null || it in ScriptingApi.entityTypeNames }?.let { YClazz(it) }
}
