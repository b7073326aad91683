/*
 * Stores a script parameter that keeps an actual name alongside its declared name. The companion's
 * new creates one and attaches it to a given script usage.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

open class XdEntityScriptParameter(entity: Entity) : XdScriptParameter(entity) {
    var actualName: String? by xdStringProp()

    companion object : XdNaturalEntityType<XdEntityScriptParameter>("EntityScriptParameter", LegacyStoreContainer) {
        fun new(parent: XdScriptUsage, declaredName: String, actualName: String) = XdEntityScriptParameter.new {
            this.declaredName = declaredName
            this.actualName = actualName
            // Adding the entity to the usage's parameters collection is what sets its scriptUsage
            // parent link.
            parent.parameters.add(this)
        }
    }
}
