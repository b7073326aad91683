package jetbrains.youtrack.workflow.wrappers

import jetbrains.youtrack.core.persistent.article.XdArticle
import org.springframework.stereotype.Service

/**
 * A factory of the [PropertyValueResolver] for resolving the project property of the [XdArticle] type instances.
 */
@Service
class ArticleProjectPropertyValueResolverFactory : DocumentProjectPropertyValueResolverFactory<XdArticle>("Article")
