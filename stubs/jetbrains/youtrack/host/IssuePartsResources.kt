// Stand-in for the host product's routes of issue comments and attachments: each adds one to an issue as the
// request's user, in the request's transaction (so on-change rules see it), and answers with the new entity and
// the issue as it is after the transaction.
package jetbrains.youtrack.host

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component
import java.util.Base64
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

private fun updatable(id: String): XdIssue = IssuesResource.find(id).also {
    if (!it.project.isAccessible(Operation.UPDATE, loggedInUser)) throw ForbiddenException("Access denied")
}

private fun text(body: Map<String, Any?>, name: String): String = body[name] as? String ?: throw BadRequestException("$name is required")

/** `{"text": ...}` */
@Component
@Path("issues/{id}/comments")
class IssueCommentsResource {
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(@PathParam("id") id: String, json: String): Any {
        val issue = updatable(id)
        val comment = XdIssueComment.new {
            text = text(Json.map(json), "text")
            author = loggedInUser
            created = System.currentTimeMillis()
        }
        issue.comments.add(comment)
        return mapOf("id" to comment.xdId, "text" to comment.text, "author" to loggedInUser.login, "issue" to Views.IssueResponse(issue))
    }
}

/** `{"name": ..., "content": <base64, or else text>}`; the content is served at the attachment's `fileUrl` */
@Component
@Path("issues/{id}/attachments")
class IssueAttachmentsResource {
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    fun create(@PathParam("id") id: String, json: String): Any {
        val issue = updatable(id)
        val body = Json.map(json)
        val content = body["content"] as? String ?: ""
        val bytes = runCatching { Base64.getDecoder().decode(content) }.getOrNull() ?: content.toByteArray()
        val attachment = XdIssueAttachment.new {
            name = text(body, "name")
            created = System.currentTimeMillis()
        }
        attachment.entity.setBlobString("content", Base64.getEncoder().encodeToString(bytes))
        issue.attachments.add(attachment)
        return mapOf("id" to attachment.xdId, "name" to attachment.name, "fileUrl" to attachment.fileUrl, "issue" to Views.IssueResponse(issue))
    }

    @GET
    @Path("{attachment}/content")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun content(@PathParam("id") id: String, @PathParam("attachment") attachment: String): ByteArray {
        val found = IssuesResource.find(id).attachments.asSequence().firstOrNull { it.xdId == attachment } ?: throw NotFoundException("No attachment $attachment")
        return found.entity.getBlob("content")?.readBytes() ?: ByteArray(0)
    }
}
