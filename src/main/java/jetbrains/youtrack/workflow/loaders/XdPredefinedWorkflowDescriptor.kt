/*
 * Stores predefined workflow descriptors as DNQ entities in the legacy store, each with a required
 * name; the companion creates them and finds them by exact name.
 */
package jetbrains.youtrack.workflow.loaders

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredStringProp

class XdPredefinedWorkflowDescriptor(entity: Entity) : XdEntity(entity) {

    var name by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdPredefinedWorkflowDescriptor>("PredefinedWorkflowDescriptor", LegacyStoreContainer) {

        fun new(name: String, init: (XdPredefinedWorkflowDescriptor.() -> Unit)? = null): XdPredefinedWorkflowDescriptor {
            return new {
                this.name = name
                // Runs after the name is assigned, so the initializer can read or overwrite it.
                init?.invoke(this)
            }
        }

        fun findByName(name: String): XdPredefinedWorkflowDescriptor? {
            // Gives null when no descriptor has this name; if several share it, only the first
            // returned is used.
            return query(XdPredefinedWorkflowDescriptor::name eq name).firstOrNull()
        }
    }
}
