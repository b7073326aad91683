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

typealias XdIssue = jetbrains.youtrack.core.persistent.issue.XdIssue

class XdIssueComment(entity: Entity) : XdComment(entity) {
    companion object : XdLegacyEntityType<XdIssueComment>("IssueComment")

    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    override val container get() = issue

    /** Attaches the file to the comment's issue and to the comment */
    fun addAttachment(attachment: XdIssueAttachment) {
        jetbrains.youtrack.persistent.attachment.addAttachment(issue, attachment)
        entity.addLink("attachments", attachment.entity)
    }
}

open class XdIssueAttachment(entity: Entity) : XdBaseAttachment(entity) {
    companion object : XdLegacyEntityType<XdIssueAttachment>("IssueAttachment")

    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
}

/** Marks changes by the system that still update the `updated` and `updatedBy` of issues */
val issueUpdateBySystemUserEnabled = ApplyEventMarker("issueUpdateBySystemUserEnabled")

/** A type of links between issues; a link is stored on both issues under the name of its direction */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdLegacyEntityType<XdIssueLinkPrototype>("IssueLinkPrototype")

    var name by kotlinx.dnq.xdRequiredStringProp()
    var sourceToTarget by kotlinx.dnq.xdRequiredStringProp()
    var targetToSource by kotlinx.dnq.xdRequiredStringProp()
    var localizedName by xdStringProp()
    var localizedSourceToTarget by xdStringProp()
    var localizedTargetToSource by xdStringProp()
}
