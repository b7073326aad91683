// Stand-in for the host product's bundle elements: the values of enumeration, state, version, build and owned fields.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdLocalizableField(entity: Entity) : XdEntity(entity) {
    var localizedName by xdStringProp()
}

open class XdField(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdLegacyEntityType<XdField>("Field")

    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var ordinal by xdIntProp()
    var bundle: XdBundle by xdParent(XdBundle::values)

    val presentation: String get() = localizedName ?: name
}

class XdEnumField(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<XdEnumField>("EnumField")
}

class XdState(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<XdState>("State")

    var isResolved by xdBooleanProp()
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<XdProjectVersion>("ProjectVersion")

    var released by xdBooleanProp()
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<XdBuild>("Build")
}

class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdLegacyEntityType<XdOwnedField>("OwnedField")

    var owner by xdLink0_1(XdUser)
}
