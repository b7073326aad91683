// Stand-in for the host product's knowledge base routes: creating and changing an article, and reading it back.
package jetbrains.youtrack.host

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.ForbiddenException
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Component
@Path("articles")
class ArticlesResource {
    private fun find(id: String): XdArticle = (XodusDatabase.findById(id)?.takeIf { it.type == XdArticle.entityType }?.toXd<XdArticle>()
        ?: XdArticle.all().asSequence().firstOrNull { it.idReadable.equals(id, ignoreCase = true) }
        ?: throw NotFoundException("Article $id not found"))

    /** The article as it is after the request's transaction */
    class ArticleResponse(private val article: XdArticle) {
        // Gives these five keys on every read, while YouTrack's REST API returns only an entity's
        // `id` and `$type` unless the request's `fields` parameter names more.
        @get:com.fasterxml.jackson.annotation.JsonAnyGetter
        val values: Map<String, Any?> get() = mapOf("id" to article.xdId, "idReadable" to article.idReadable,
            "project" to article.project.shortName, "summary" to article.summary, "content" to article.content)
    }

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@PathParam("id") id: String) = ArticleResponse(find(id))

    /** A new article: `{"project": {"shortName" or "id"}, "summary", "content"}` */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(json: String): Any {
        val body = Json.map(json)
        @Suppress("UNCHECKED_CAST")
        val ref = body["project"] as Map<String, Any?>? ?: throw BadRequestException("project is required")
        val project = findProject(ref)
        if (!project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        val number = XdArticle.query(XdArticle::project eq project).toList().size + 1L
        val article = XdArticle.new {
            this.project = project
            numberInProject = number
        }
        return change(article, body)
    }

    @POST
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun update(@PathParam("id") id: String, json: String): Any {
        val article = find(id)
        if (!article.project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
        return change(article, Json.map(json))
    }

    private fun change(article: XdArticle, body: Map<String, Any?>): ArticleResponse {
        if (body.containsKey("summary")) article.summary = body["summary"] as String?
        if (body.containsKey("content")) article.content = body["content"] as String?
        return ArticleResponse(article)
    }
}
