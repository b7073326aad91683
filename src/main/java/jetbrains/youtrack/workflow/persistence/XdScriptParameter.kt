/*
 * Defines the abstract base entity for script parameters. Each parameter holds a declared name and
 * belongs to one script usage, whose parameters collection owns it.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdStringProp
import kotlin.reflect.KProperty1

abstract class XdScriptParameter(entity: Entity) : XdEntity(entity) {
    var declaredName: String? by xdStringProp()
    val scriptUsage: XdScriptUsage by xdParent<XdScriptParameter, XdScriptUsage>(XdScriptUsage::parameters)

    companion object : XdNaturalEntityType<XdScriptParameter>("ScriptParameter", LegacyStoreContainer) {
        // DNQ enforces this composite index as unique, so two parameters under the same usage
        // cannot share a declared name.
        override val compositeIndices: List<List<KProperty1<XdScriptParameter, *>>> = listOf(listOf(XdScriptParameter::declaredName, XdScriptParameter::scriptUsage))
    }
}
