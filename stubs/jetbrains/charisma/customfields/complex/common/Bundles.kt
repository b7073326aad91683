// Stand-in for the host product's bundles: the sets of values of bundle custom fields.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdStringProp

class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdBundle>("Bundle")

    var name by xdStringProp()
    val values: XdMutableQuery<XdField> by xdChildren0_N(XdField::bundle)

    fun getSortedElements(): List<XdField> = values.toList().sortedBy { it.ordinal }
}

/** Project fields with a bundle are the same entities as any project field here */
typealias XdBundleProjectCustomField = XdProjectCustomField
