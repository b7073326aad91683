// Stand-in for the host product's REST entity of the elements of state bundles.
package jetbrains.charisma.customfields.complex.state

import jetbrains.charisma.customfields.complex.common.BundleElement

open class StateBundleElement : BundleElement()
