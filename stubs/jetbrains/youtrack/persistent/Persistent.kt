// Stand-in for the host product's older entity package: issue comments and attachments, and the old issue name.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.ApplyEventMarker
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.XdComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible

typealias XdIssue = jetbrains.youtrack.core.persistent.issue.XdIssue

class XdIssueComment(entity: Entity) : XdComment(entity) {
    companion object : XdLegacyEntityType<XdIssueComment>("IssueComment")

    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    override val container get() = issue
    var created by xdLongProp()
    val project: XdProject get() = issue.project
    val mentionedIssues by xdLink0_N(XdIssue)
    val mentionedUsers by xdLink0_N(XdUser)
    val mentionedArticles by xdLink0_N(XdArticle)

    /** Attaches the file to the comment's issue and to the comment */
    fun addAttachment(attachment: XdIssueAttachment) {
        jetbrains.youtrack.persistent.attachment.addAttachment(issue, attachment)
        entity.addLink("attachments", attachment.entity)
    }
}

open class XdIssueAttachment(entity: Entity) : XdBaseAttachment(entity) {
    companion object : XdLegacyEntityType<XdIssueAttachment>("IssueAttachment")

    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var created by xdLongProp()
    var metaData by xdStringProp()
    /** Where the attachment's content is served */
    val fileUrl: String get() = "/api/issues/${issue.xdId}/attachments/$xdId/content"
}

/** The comments and the attachments of an issue, linked from the issue (and back to it) */
val XdIssue.comments: XdMutableQuery<XdIssueComment> get() = XdMutableQuery(XdIssueComment, entity, "comments", "issue")
val XdIssue.attachments: XdMutableQuery<XdIssueAttachment> get() = XdMutableQuery(XdIssueAttachment, entity, "attachments", "issue")

fun XdIssue.isAccessible(operation: Operation, user: XdUser): Boolean = project.isAccessible(operation, user)

/** Marks changes by the system that still update the `updated` and `updatedBy` of issues */
val issueUpdateBySystemUserEnabled = ApplyEventMarker("issueUpdateBySystemUserEnabled")

/** A type of links between issues; a link is stored on both issues under the name of its direction */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdIssueLinkPrototype>("IssueLinkPrototype") {
        fun find(name: String): XdIssueLinkPrototype? = all().asSequence().firstOrNull { it.name == name }
    }

    var name by kotlinx.dnq.xdRequiredStringProp()
    var sourceToTarget by kotlinx.dnq.xdRequiredStringProp()
    var targetToSource by kotlinx.dnq.xdRequiredStringProp()
    var localizedName by xdStringProp()
    var localizedSourceToTarget by xdStringProp()
    var localizedTargetToSource by xdStringProp()
    /** Whether the two ends differ */
    var directed by kotlinx.dnq.xdBooleanProp()
    @set:JvmName("setIsDirected")
    var isDirected: Boolean
        get() = directed
        set(value) { directed = value }
    var aggregation by kotlinx.dnq.xdBooleanProp()
}

/** A search a user saved under a name */
class XdSavedQuery(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdSavedQuery>("SavedQuery")

    var name by kotlinx.dnq.xdRequiredStringProp()
}
