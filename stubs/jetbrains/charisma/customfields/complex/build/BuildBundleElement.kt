// Stand-in for the host product's REST entity of the elements of build bundles.
package jetbrains.charisma.customfields.complex.build

import jetbrains.charisma.customfields.complex.common.BundleElement

open class BuildBundleElement : BundleElement()
