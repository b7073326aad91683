/*
 * Registers a Spring-managed change analyzer for article comments by passing the base analyzer the
 * comment entity type, the comment's article reference, the database names of its mentioned
 * issues, users and articles, and the comment accessibility check.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.security.isAccessible
import kotlinx.dnq.util.getDBName
import org.springframework.stereotype.Component

@Component
class ArticleCommentTransactionChangesAnalyzer : ReferencePropertyTransactionChangesAnalyzer<XdArticleComment>(
    XdArticleComment.entityType,
    XdArticleComment::article,
    arrayOf(
        XdArticleComment::mentionedIssues.getDBName(),
        XdArticleComment::mentionedUsers.getDBName(),
        XdArticleComment::mentionedArticles.getDBName()
    ),
    XdArticleComment::isAccessible
)
