// Stand-in for the host product's REST entities of the elements of bundles.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity

abstract class BundleElement : DatabaseEntity() {
    override val xdEntity: XdField by entityDelegate()
}
