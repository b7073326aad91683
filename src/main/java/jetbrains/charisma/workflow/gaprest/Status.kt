/*
 * Describes a status identified by a required string id. Equality and hashing use only that id,
 * and entry() yields an id-to-status pair for building maps.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string_required

open class Status(id: String? = null) : DelegateProvider<Entity>() {
    open var id: String by string_required()

    /**
     * Assigns id only when one is given, so the no-argument constructor leaves it unset.
     */
    init {
        if (id != null) {
            this.id = id
        }
    }

    override fun hashCode() = id.hashCode()
    override fun equals(other: Any?) = other is Status && other.id == id
    fun entry(): Pair<String, Status> = id to this
}
