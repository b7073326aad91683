// Stand-in for the host product's bundles: the sets of values of bundle custom fields.
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

class XdBundle(entity: Entity) : XdEntity(entity), jetbrains.charisma.customfields.persistence.FieldBundle {
    companion object : XdLegacyEntityType<XdBundle>("Bundle")

    var name by xdStringProp()
    val values: XdMutableQuery<XdField> by xdChildren0_N(XdField::bundle)

    val children: XdQuery<XdField> get() = values

    fun getSortedElements(): List<XdField> = values.toList().sortedBy { it.ordinal }

    override fun isAccessible(operation: jetbrains.youtrack.core.security.Operation, user: jetbrains.youtrack.core.persistent.user.XdUser) =
        jetbrains.youtrack.core.security.isAccessible(this, operation, user)

    /** The element of the given name or localized name */
    fun findElement(name: String): XdField? =
        values.asSequence().firstOrNull { it.name.equals(name, true) || it.localizedName.equals(name, true) }

    /** A new last element, of the type of the values of the field whose bundle this is; a name in use is refused */
    fun createElement(name: String): XdField {
        if (values.asSequence().any { it.name == name }) throw LogicException("Value $name already exists in ${this.name}")
        val type = XdCustomFieldPrototype.filter { it.defaultBundle eq this@XdBundle }.firstOrNull()
            ?.let { XdCustomFieldPrototype.valueTypeOf(it.typeName) } ?: XdEnumField
        return type.new { this.name = name; ordinal = values.size() }.also { values.add(it) }
    }
}

/** A project field whose values are the elements of its bundle */
class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<XdBundleProjectCustomField>("BundleProjectCustomField")

    override var bundle by xdLink1(XdBundle)
}
