/*
 * Binds the generic project-document change analysis to articles through the XdArticle entity
 * type.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.core.persistent.article.XdArticle
import org.springframework.stereotype.Service

@Service
class ArticleTransactionChangesAnalyzer : ProjectDocumentTransactionChangesAnalyzer<XdArticle>(XdArticle)
