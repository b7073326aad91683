// Stand-in for the host product's derived issue properties that rules ignore, and issue helpers.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

/** The issue's attachments, sized by name length here as attachments carry no content */
val XdIssue.totalAttachmentSize: Long get() = XdIssueAttachment.filter { it.issue eq this@totalAttachmentSize }.asSequence().sumOf { it.name.orEmpty().length.toLong() }

val XdIssue.lastCommented: Long? get() = entity.getProperty("lastCommented") as Long?
