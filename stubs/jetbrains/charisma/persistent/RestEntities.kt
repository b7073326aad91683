// Stand-in for the host product's REST entities of issues and of the actions users apply to them.
package jetbrains.charisma.persistent

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.youtrack.api.plugin.action.IssueAction
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.host.badRequest
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** An issue, named in a request by its entity id or its readable id */
open class Issue : DatabaseEntity() {
    override val xdEntity: XdIssue by entityDelegate()

    val project: Project get() = XodusDatabase.wrap(Project::class.java, xdEntity.project.entity)
}

/** The input a user gives to an action: a string, a number, or `{"id": "<entity id>"}` */
class UserInputOption : Entity() {
    override var transport: MutableMap<String, Any?>? = null

    val value: Any? by nullableDelegate()

    /** The value the action gets */
    @get:JsonIgnore
    val parameter: Any?
        get() = when (val v = value) {
            is Map<*, *> -> (v["id"] as? String)?.let { XodusDatabase.findById(it) }?.toXd<XdEntity>() ?: throw badRequest("No entity ${v["id"]}")
            else -> v
        }
}

/** An action as REST shows it; setting [executing] on one made for an issue applies it with the [userInput] */
class EntityAction(private val action: IssueAction, private val issue: Issue? = null, private val project: XdProject? = null) : Entity() {
    override var transport: MutableMap<String, Any?>? = null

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
                    action.execute(issue!!.xdEntity, project!!, parameter)
                } catch (e: IllegalArgumentException) {
                    throw badRequest(e.message)
                }
            }
        }
}
