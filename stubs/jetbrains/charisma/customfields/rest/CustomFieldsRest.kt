// Stand-in for the host product's REST entities of custom fields, of the custom fields of an issue, and the hook that
// lets modules stand in for an issue's field.
package jetbrains.charisma.customfields.rest

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.main.entityDelegate
import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase

open class CustomField : DatabaseEntity() {
    override val xdEntity: XdCustomFieldPrototype by entityDelegate()

    val localizedName: String? get() = xdEntity.localizedName
}

open class ProjectCustomField : DatabaseEntity() {
    override val xdEntity: XdProjectCustomField by entityDelegate()

    val field: CustomField get() = XodusDatabase.wrap(CustomField::class.java, xdEntity.prototype.entity)

    val project: jetbrains.charisma.persistent.Project? get() = XodusDatabase.wrap(jetbrains.charisma.persistent.Project::class.java, xdEntity.project.entity)
}

/** A custom field of an issue: the project's field and the issue's value of it */
abstract class IssueCustomField<T>(@get:JsonIgnore val issue: Issue? = null, private val projectField: ProjectCustomField? = null) : Entity() {
    val projectCustomField: ProjectCustomField get() = projectField!!

    /** The id of the project's field */
    open val id: String get() = projectCustomField.id

    val name: String get() = projectCustomField.field.name

    abstract var value: T?

    /** A request changes the value through the `value` property; nothing else of a field changes */
    override fun updateFrom(that: Entity) {}
}

/** Replaces an issue's field by another entity, where it accepts the field */
interface IssueCustomFieldPostProcessor {
    fun isAcceptable(issueCustomField: IssueCustomField<*>): Boolean

    fun postProcess(issueCustomField: IssueCustomField<*>): IssueCustomField<*>
}
