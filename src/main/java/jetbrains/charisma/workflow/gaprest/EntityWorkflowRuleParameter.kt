/*
 * Backs a workflow rule parameter resource with a persisted entity script parameter and adds an
 * actualName string field to it.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.workflow.persistence.XdEntityScriptParameter

open class EntityWorkflowRuleParameter : WorkflowRuleParameter() {

    override val xdEntity by entityDelegate<XdEntityScriptParameter>()
    var actualName by string()

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Runs after the inherited update, so actualName is taken from the incoming entity in
        // addition to the parent's fields.
        apply(that, EntityWorkflowRuleParameter::actualName)
    }
}
