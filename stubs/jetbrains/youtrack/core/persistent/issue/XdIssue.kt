// Stand-in for the host product's issues and projects.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.core.security.permission
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdProject>("Project")

    fun isAccessible(operation: jetbrains.youtrack.core.security.Operation, user: jetbrains.youtrack.core.persistent.user.XdUser?): Boolean =
        jetbrains.youtrack.core.security.security.hasPermission(user, operation.permission, this)

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()
    var archived by xdBooleanProp()
    var leader by xdLink1(XdUser)
    var team by xdLink1(XdUserGroup)
    var fromEmail by xdStringProp()

    val displayName: String get() = name
}

class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdLegacyEntityType<XdIssue>("Issue")

    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdStringProp()
    var reporter by xdLink0_1(XdUser)
    var isDraft by xdBooleanProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var updatedBy by xdLink0_1(XdUser)
    val mentionedIssues by xdLink0_N(XdIssue)
    val mentionedUsers by xdLink0_N(XdUser)
    var draftOwner by xdLink0_1(XdUser)
    /** The keys the issue had in the projects it was moved from */
    val projectTrace by xdLink0_N(XdIssueKey)
    val tags by xdLink0_N(XdIssueTag)

    val isReported: Boolean get() = !isDraft

    override val idReadable: String get() = "${project.shortName}-$numberInProject"
}

/** A key an issue had in a project: the project and the number */
class XdIssueKey(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdIssueKey>("IssueKey")

    var project by xdLink1(XdProject)
    var numberInProject by xdLongProp()
}
