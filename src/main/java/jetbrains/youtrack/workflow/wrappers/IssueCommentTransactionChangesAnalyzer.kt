package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.getEntityType
import org.springframework.stereotype.Service

@Service
class IssueCommentTransactionChangesAnalyzer : ReferencePropertyTransactionChangesAnalyzer<XdIssueComment>(
  entityType = XdIssueComment.entityType,
  objectPropertyName = XdIssueComment::issue,
  fieldNames = arrayOf(
    XdIssueComment::project.getDBName(XdIssueComment::class.getEntityType()),
    XdIssueComment::mentionedIssues.getDBName(XdIssueComment::class.getEntityType()),
    XdIssueComment::mentionedUsers.getDBName(XdIssueComment::class.getEntityType()),
    XdIssueComment::mentionedArticles.getDBName(XdIssueComment::class.getEntityType())
  ),
  filterByUserVisibility = ::isAccessible
)
