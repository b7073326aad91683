/*
 * Binds the generic project-document change analysis to article drafts through the XdArticleDraft
 * entity type.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.article.persistent.XdArticleDraft
import org.springframework.stereotype.Service

@Service
class ArticleDraftTransactionChangesAnalyzer : ProjectDocumentTransactionChangesAnalyzer<XdArticleDraft>(XdArticleDraft)
