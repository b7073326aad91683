/*
 * Exposes a stored workflow script parameter as a REST entity backed by XdScriptParameter, with a
 * declared name and a link to its owning rule usage.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.helpers.parent_many_wrapper
import jetbrains.youtrack.workflow.persistence.XdScriptParameter

open class WorkflowRuleParameter : DatabaseEntity() {
    override val xdEntity: XdScriptParameter by entityDelegate()

    var declaredName: String? by string()

    /**
     * Resolved through the parent WorkflowRuleUsage's parameters collection.
     */
    var scriptUsage: WorkflowRuleUsage? by nullableDelegate { parent_many_wrapper(WorkflowRuleUsage::class.java, WorkflowRuleUsage::parameters) }

    /**
     * After the base update, only declaredName is copied from that; scriptUsage is left unchanged.
     */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(
                that = that,
                property = WorkflowRuleParameter::declaredName
        )
    }
}
