// Stand-in for the host product's knowledge base articles.
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.core.persistent.XdProjectDocument
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

open class XdArticle(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdLegacyEntityType<XdArticle>("Article")

    var summary by xdStringProp()
    var content by xdStringProp()
    var numberInProject by xdLongProp()
    var commentsCount by xdLongProp()

    override val idReadable: String get() = "${project.shortName}-A-$numberInProject"
}

/** Articles and their drafts */
typealias XdBaseArticle = XdArticle
