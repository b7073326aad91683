// Stand-in for the host product's custom fields: prototypes, their use in projects, and the values of issues.
// A bundle field's value is a link of the issue named like the field; a simple field's value is a property.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdBundle
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import jetbrains.youtrack.scripts.extensions.findByName
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdCustomFieldPrototype>("CustomFieldPrototype") {
        /** Types whose values are elements of a bundle, users or groups */
        val BUNDLE_TYPES = setOf("enum", "state", "version", "build", "ownedField", "user", "group")

        /** The entity type of the values of bundle fields of the given type */
        fun valueTypeOf(typeName: String): kotlinx.dnq.XdEntityType<XdField> = when (typeName) {
            "state" -> jetbrains.charisma.customfields.persistence.fields.XdState
            "version" -> jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
            "build" -> jetbrains.charisma.customfields.persistence.fields.XdBuild
            "ownedField" -> jetbrains.charisma.customfields.persistence.fields.XdOwnedField
            else -> jetbrains.charisma.customfields.persistence.fields.XdEnumField
        }

        fun findPrototype(name: String): XdCustomFieldPrototype? =
            filter { (it.name eq name) }.firstOrNull() ?: filter { it.localizedName eq name }.firstOrNull()

        fun findPrototypeById(id: String): XdCustomFieldPrototype? = jetbrains.youtrack.gaprest.db.XodusDatabase.findById(id)
            ?.takeIf { it.type == entityType }?.toXd()

        /** A new field; a bundle field gets a bundle of its own */
        fun create(name: String, typeName: String, isMultiValue: Boolean): XdCustomFieldPrototype = new {
            this.name = name
            this.typeName = typeName
            this.isMultiValue = isMultiValue
        }.also { if (it.isBundleType && typeName !in setOf("user", "group")) it.defaultBundle = XdBundle.new { this.name = name } }

        fun findPrototypeUsedInProject(name: String, project: XdProject): XdCustomFieldPrototype? = getProjectCustomField(project, name)?.prototype
    }

    var name by xdRequiredStringProp()
    var localizedName by xdStringProp()
    /** enum, state, version, build, ownedField, user, group, string, text, integer, float, date, dateTime, period */
    var typeName by xdRequiredStringProp()
    var isMultiValue by xdBooleanProp()
    /** Added to new projects */
    var isDefault by xdBooleanProp()
    /** The values new project fields of this prototype get */
    var defaultBundle by xdLink0_1(XdBundle)

    val presentation: String get() = localizedName ?: name
    val id: String get() = xdId
    val type: jetbrains.charisma.customfields.plugin.XdCustomFieldType<*> get() = jetbrains.charisma.customfields.plugin.customFieldTypesManager.typeOf(this)
    val isBundleType: Boolean get() = typeName in BUNDLE_TYPES

    val instances: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.filter { it.prototype eq this@XdCustomFieldPrototype }

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? = instances.filter { it.project eq project }.firstOrNull()

    fun getProjectCustomField(project: Entity): Entity? = getProjectCustomField(project.toXd<XdProject>())?.entity

    /** The project's field of this prototype, attached if it is not yet */
    fun findOrCreateProjectCustomField(project: XdProject): XdProjectCustomField = getProjectCustomField(project) ?: when {
        typeName == "user" -> XdUserProjectCustomField.new()
        typeName == "group" -> XdGroupProjectCustomField.new()
        isBundleType -> XdBundleProjectCustomField.new { bundle = defaultBundle!! }
        else -> XdProjectCustomField.new()
    }.apply {
        this.project = project
        this.prototype = this@XdCustomFieldPrototype
        canBeEmpty = true
    }

    /** The issue's value: an entity, a list of entities for a multi-value field, or a simple value */
    fun getValue(issue: XdIssue): Any? = when {
        !isBundleType -> issue.entity.getProperty(name)
        isMultiValue -> issue.entity.getLinks(name).map { it.toXd<XdEntity>() }
        else -> issue.entity.getLink(name)?.toXd<XdEntity>()
    }

    fun setValue(issue: XdIssue, value: Any?) {
        when {
            !isBundleType -> if (value == null) issue.entity.deleteProperty(name) else issue.entity.setProperty(name, value as Comparable<*>)
            value is Iterable<*> -> {
                issue.entity.deleteLinks(name)
                value.forEach { issue.entity.addLink(name, (it as XdEntity).entity) }
            }
            else -> issue.entity.setLink(name, (value as XdEntity?)?.entity)
        }
    }
}

/** A custom field of a project; a bundle field takes its values from its bundle */
open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdProjectCustomField>("ProjectCustomField") {
        fun findProjectCustomField(name: String, project: XdProject) = getProjectCustomField(project, name)
    }

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var canBeEmpty by xdBooleanProp()
    /** A condition on the issue's other fields under which the field is shown; none here */
    var condition by xdStringProp()

    /** The name the issues store the field's value under */
    val id: String get() = prototype.name

    /** Where the field's values come from: a bundle, or all users */
    open val bundle: FieldBundle? get() = null

    fun isVisibleInIssue(issue: XdIssue) = true

    /** The permission that updating the field's value needs: fields are public here */
    val access: Permission get() = Permission.UPDATE_ISSUE

    fun isAccessibleInIssue(operation: Operation, issue: XdIssue, user: XdUser): Boolean =
        security.hasPermission(user, if (operation == Operation.READ) Permission.READ_ISSUE else access)

    /** The element of the field's bundle, the user or the group with the given name */
    fun findValue(name: String): XdEntity? = when (this) {
        is XdUserProjectCustomField -> bundle.findElement(name)
        is XdGroupProjectCustomField -> XdUserGroup.findByName(name)
        is XdBundleProjectCustomField -> bundle.findElement(name)
        else -> null
    }
}

/** The values of a field, and who may change them */
interface FieldBundle {
    fun isAccessible(operation: Operation, user: XdUser): Boolean
}

/** The users a user field takes: every user here */
object UsersBundle : FieldBundle {
    fun findElement(login: String): XdUser? = XdUser.findByLogin(login)

    /** Every user is a value already, so adding one changes nothing */
    class Individuals {
        fun add(user: XdUser) = Unit
    }

    val individuals = Individuals()

    override fun isAccessible(operation: Operation, user: XdUser) = security.hasPermission(user, Permission.UPDATE_PROJECT)
}

class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<XdUserProjectCustomField>("UserProjectCustomField")

    override val bundle: UsersBundle get() = UsersBundle
}

/** A field whose values are groups: any group */
class XdGroupProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdLegacyEntityType<XdGroupProjectCustomField>("GroupProjectCustomField")
}

val XdProject.fields: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.filter { it.project eq this@fields }

@JvmName("fieldsOf")
fun getFields(project: XdProject) = project.fields

/** The project's field of the given name or localized name */
fun getProjectCustomField(project: XdProject, name: String): XdProjectCustomField? =
    project.fields.asSequence().firstOrNull { it.prototype.name.equals(name, true) || it.prototype.localizedName.equals(name, true) }
