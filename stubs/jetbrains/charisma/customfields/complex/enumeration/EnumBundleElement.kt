// Stand-in for the host product's REST entity of the elements of enumeration bundles.
package jetbrains.charisma.customfields.complex.enumeration

import jetbrains.charisma.customfields.complex.common.BundleElement

open class EnumBundleElement : BundleElement()
