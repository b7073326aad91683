/*
 * Declares the primitive kind of script parameter, which adds nothing to the inherited declared
 * name and owning usage.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdNaturalEntityType

class XdPrimitiveScriptParameter(entity: Entity) : XdScriptParameter(entity) {
    companion object : XdNaturalEntityType<XdPrimitiveScriptParameter>("PrimitiveScriptParameter", LegacyStoreContainer)
}
