// Stand-in for the host product's kinds of issue custom fields as REST entities: one value of a bundle, users or
// groups; several of them; a simple value. The value is read from and written to the issue.
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.complex.build.BuildBundleElement
import jetbrains.charisma.customfields.complex.enumeration.EnumBundleElement
import jetbrains.charisma.customfields.complex.ownedField.OwnedBundleElement
import jetbrains.charisma.customfields.complex.state.StateBundleElement
import jetbrains.charisma.customfields.complex.version.VersionBundleElement
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.rest.ProjectCustomField
import jetbrains.charisma.customfields.rest.IssueCustomField
import jetbrains.charisma.persistence.user.User
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity

/** The REST entity of a value of a field: a bundle element, a user or a group */
@Suppress("UNCHECKED_CAST")
fun restEntityOf(value: XdEntity): DatabaseEntity = XodusDatabase.wrap(when (value) {
    is XdState -> StateBundleElement::class.java
    is XdBuild -> BuildBundleElement::class.java
    is XdProjectVersion -> VersionBundleElement::class.java
    is XdOwnedField -> OwnedBundleElement::class.java
    is XdUser -> User::class.java
    is XdUserGroup -> UserGroup::class.java
    else -> EnumBundleElement::class.java
} as Class<DatabaseEntity>, value.entity)

open class DatabaseSingleValueIssueCustomField<T : DatabaseEntity>(issue: Issue? = null, projectCustomField: ProjectCustomField? = null) :
    IssueCustomField<T>(issue, projectCustomField) {
    private val prototype get() = projectCustomField.xdEntity.prototype

    @Suppress("UNCHECKED_CAST")
    override var value: T?
        get() = (prototype.getValue(issue!!.xdEntity) as XdEntity?)?.let { restEntityOf(it) as T }
        set(value) = prototype.setValue(issue!!.xdEntity, value?.xdEntity)

    @Suppress("UNCHECKED_CAST")
    open val valueClass: Class<T?> get() = DatabaseEntity::class.java as Class<T?>
}

class MultiValueIssueCustomField(issue: Issue? = null, projectCustomField: ProjectCustomField? = null) :
    IssueCustomField<List<DatabaseEntity>>(issue, projectCustomField) {
    private val prototype get() = projectCustomField.xdEntity.prototype

    override var value: List<DatabaseEntity>?
        get() = (prototype.getValue(issue!!.xdEntity) as List<*>).map { restEntityOf(it as XdEntity) }
        set(value) = prototype.setValue(issue!!.xdEntity, value.orEmpty().map { it.xdEntity })
}

class SimpleIssueCustomField(issue: Issue? = null, projectCustomField: ProjectCustomField? = null) : IssueCustomField<Any>(issue, projectCustomField) {
    private val prototype get() = projectCustomField.xdEntity.prototype

    override var value: Any?
        get() = prototype.getValue(issue!!.xdEntity)
        set(value) = prototype.setValue(issue!!.xdEntity, if (value is Int) value.toLong() else value)
}
