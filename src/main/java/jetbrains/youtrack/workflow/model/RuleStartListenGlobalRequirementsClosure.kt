/*
 * An entity listener that, whenever an entity is removed, resolves each of the requirement's enum
 * value names again through the value resolver.
 */
package jetbrains.youtrack.workflow.model

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.workflow.requirement.TypeRequirement

/**
 * Resolves the required enum values again when an entity is removed.
 */
class RuleStartListenGlobalRequirementsClosure internal constructor(private val requirement: TypeRequirement,
                                                                    private val valueResolver: EntityValueResolver): EntityAdapter<Entity>() {

    override fun removedAsync(removed: Entity) {
        // A missing values list counts as empty, so nothing is resolved; whatever each resolution
        // returns is discarded.
        val values = requirement.values ?: emptyList<String>()
        values.forEach {
            valueResolver.resolveEnumReference(it)
        }
    }
}
