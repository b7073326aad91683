// Stand-in for the host product's REST entity of the elements of owned-field bundles.
package jetbrains.charisma.customfields.complex.ownedField

import jetbrains.charisma.customfields.complex.common.BundleElement

open class OwnedBundleElement : BundleElement()
