// Stand-in for the host product's REST entity of the elements of version bundles.
package jetbrains.charisma.customfields.complex.version

import jetbrains.charisma.customfields.complex.common.BundleElement

open class VersionBundleElement : BundleElement()
