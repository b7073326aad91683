/*
 * Pairs a bundle element with the state machines depending on it, as a REST entity keyed by the
 * element id and always accessible.
 */
package jetbrains.charisma.workflow.plugin

import jetbrains.charisma.customfields.complex.common.BundleElement
import jetbrains.gap.resource.metadata.DelegateProvider

class BundleElementWithDependentMachines(
        val element: BundleElement,
        val machines: Collection<StateMachineBean>
) : DelegateProvider<BundleElementWithDependentMachines>() {
    override fun getId(): String = element.id

    override fun isAccessible(): Boolean = true
}
