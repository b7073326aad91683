/*
 * Reports a workflow rule as a usage of a bundle element; removing that usage does nothing.
 */
package jetbrains.charisma.workflow.gaprest

import jetbrains.charisma.customfields.complex.common.BundleElementUsage
import jetbrains.charisma.customfields.persistence.fields.XdField

open class WorkflowRuleBundleElementUsage(value: XdField? = null, val rule: WorkflowRule? = null) : BundleElementUsage(value) {

    /**
     * With no rule attached, the usage counts as accessible.
     */
    override fun isAccessible() = rule?.canAccess() ?: true

    override fun remove() {}
}
