/*
 * Configures the generic reference-property transaction changes analyzer for issue comments,
 * passing the comment entity type, its issue reference and isAccessible as the access check.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Service

/**
 * The array gives database names, not Kotlin names, of four comment properties: project and the
 * mentioned issues, users and articles, each resolved from the comment entity type.
 */
@Service
class IssueCommentTransactionChangesAnalyzer : ReferencePropertyTransactionChangesAnalyzer<XdIssueComment>(
  XdIssueComment.entityType,
  XdIssueComment::issue,
  arrayOf(
    XdIssueComment::project.getDBName(XdIssueComment::class.getEntityType()),
    XdIssueComment::mentionedIssues.getDBName(XdIssueComment::class.getEntityType()),
    XdIssueComment::mentionedUsers.getDBName(XdIssueComment::class.getEntityType()),
    XdIssueComment::mentionedArticles.getDBName(XdIssueComment::class.getEntityType())
  ),
  ::isAccessible
)
