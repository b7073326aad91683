// Stand-in for the host product's REST entities of issues, projects and actions.
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.host.badRequest
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.toXd

/** An issue, given by its entity id or its readable id */
class Issue : DatabaseEntity() {
    val xdEntity: XdIssue get() = entity!!.toXd()

    val project: Project? get() = XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)

    override fun find(id: String) = super.find(id) ?: XdIssue.filter { it.idReadable eq id }.asSequence().firstOrNull()?.entity
}

class Project : DatabaseEntity() {
    val xdEntity: XdProject get() = entity!!.toXd()
}

/** The input a user gives to an action: a string, a number, or `{"id": "<entity id>"}` */
class UserInputOption : jetbrains.gap.resource.Entity() {
    val value: Any? by nullableDelegate()

    /** The value the action gets */
    val parameter: Any?
        get() = when (val v = value) {
            is Map<*, *> -> (v["id"] as? String)?.let { PersistentEntityId.parse(it) }?.let { TransientStoreContainer.store.entityOf(it) }
                ?.toXd<XdEntity>() ?: throw badRequest("No entity ${v["id"]}")
            else -> v
        }
}

/** An action as REST shows it; setting [executing] on one made for an issue applies it with the [userInput] */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
class EntityAction(@get:JsonIgnore val action: IssueAction, private val issue: Issue? = null, private val project: XdProject? = null) {
    val name: String get() = action.name
    val title: String? get() = action.title
    val userInputType: String? get() = action.userInputDeclaration?.type
    val userInputDescription: String? get() = action.userInputDeclaration?.description

    @get:JsonIgnore
    var userInput: UserInputOption? = null

    @get:JsonIgnore
    var executing: Boolean = false
        set(value) {
            field = value
            if (value) {
                val parameter = userInput?.parameter
                try {
                    transactional { action.execute(issue!!.xdEntity, project!!, parameter) }
                } catch (e: IllegalArgumentException) {
                    throw badRequest(e.message)
                }
            }
        }
}
