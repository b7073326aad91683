// Stand-in for the host product's comments and attachments of articles.
package jetbrains.youtrack.article.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.article.XdBaseArticle
import jetbrains.youtrack.persistent.XdBaseAttachment
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.XdEntity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdLink0_N

class XdArticleComment(entity: Entity) : XdComment(entity) {
    companion object : XdLegacyEntityType<XdArticleComment>("ArticleComment")

    var article: XdArticle by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)
    override val container get() = article
    var created by xdLongProp()
    val mentionedIssues by xdLink0_N(jetbrains.youtrack.core.persistent.issue.XdIssue)
    val mentionedUsers by xdLink0_N(jetbrains.youtrack.core.persistent.user.XdUser)
    val mentionedArticles by xdLink0_N(XdArticle)

    /** Attaches the file to the comment's article and to the comment */
    fun addAttachment(attachment: XdArticleAttachment) {
        getAttachments(article).add(attachment)
        entity.addLink("attachments", attachment.entity)
    }
}

/** The article's link to its attachments, with the attachment's link back */
@JvmName("attachmentsOf")
fun getAttachments(article: XdBaseArticle) = article.attachments

class XdArticleAttachment(entity: Entity) : XdBaseAttachment(entity) {
    companion object : XdLegacyEntityType<XdArticleAttachment>("ArticleAttachment")

    var article: XdArticle by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)
    var created by xdLongProp()
}

/** The comments and the attachments of an article, linked from the article (and back to it) */
val XdArticle.comments: XdMutableQuery<XdArticleComment> get() = XdMutableQuery(XdArticleComment, entity, "comments", "article")
val XdArticle.attachments: XdMutableQuery<XdArticleAttachment> get() = XdMutableQuery(XdArticleAttachment, entity, "attachments", "article")

/** An article being written, not yet published */
class XdArticleDraft(entity: Entity) : XdArticle(entity) {
    companion object : XdLegacyEntityType<XdArticleDraft>("ArticleDraft")
}
