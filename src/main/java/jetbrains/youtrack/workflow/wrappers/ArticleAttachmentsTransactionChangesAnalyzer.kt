/*
 * Sets up the shared transaction-change analysis for article attachments: the entity type, the
 * link back to the owning article, the property names to inspect and an accessibility predicate.
 */
package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.core.security.isAccessible
import org.springframework.stereotype.Component

/**
 * The attachments resolver calls hasRelevantChanges on this bean once for each attachment.
 */
@Component
class ArticleAttachmentsTransactionChangesAnalyzer : ReferencePropertyTransactionChangesAnalyzer<XdArticleAttachment>(
        XdArticleAttachment.entityType,
        XdArticleAttachment::article,
        arrayOf(
                "created",
                "updated",
                "removed",
                "metaData",
                "charset",
                "size",
                "mimeType",
                "extension",
                "author",
                "article",
                "comment",
                "removedFromComment",
                "thumbnail"
        ),
        XdArticleAttachment::isAccessible
)
