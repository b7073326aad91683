// Stand-in for the host product's attachments of issues, and attachment contents in Base64.
package jetbrains.youtrack.persistent.attachment

import jetbrains.youtrack.core.MimeTypeConverter
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.query.XdMutableQuery
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Base64

/** The issue's link to its attachments, with the attachment's link back */
private fun attachmentsOf(issue: XdIssue) = XdMutableQuery(XdIssueAttachment, issue.entity, "attachments", "issue")

fun addAttachment(issue: XdIssue, attachment: XdIssueAttachment) = attachmentsOf(issue).add(attachment)

/** Takes the attachment from the issue and deletes it */
fun removeAttachment(issue: XdIssue, attachment: XdIssueAttachment) {
    attachmentsOf(issue).remove(attachment)
    attachment.delete()
}

/** A file's content, written as a data URL: `data:<MIME type>;base64,<content>` */
class Base64Attach(private val bytes: ByteArray, private val mimeType: String?) {
    val content: InputStream get() = ByteArrayInputStream(bytes)

    fun toBase64String(): String = "data:${mimeType ?: "application/octet-stream"};base64," + Base64.getEncoder().encodeToString(bytes)

    companion object {
        /** The content of a data URL or of plain Base64; null when the text is neither */
        fun createFromString(base64: String): Base64Attach? {
            val isDataUrl = base64.startsWith("data:")
            val mimeType = if (isDataUrl) base64.substringBefore(',').removePrefix("data:").substringBefore(';').ifEmpty { null } else null
            val text = if (isDataUrl) base64.substringAfter(',', "") else base64
            return try {
                Base64Attach(Base64.getDecoder().decode(text.trim()), mimeType)
            } catch (e: IllegalArgumentException) {
                null
            }
        }

        fun createFromStream(content: InputStream, name: String?, mimeType: String?): Base64Attach? = try {
            Base64Attach(content.use { it.readBytes() }, mimeType ?: name?.let { MimeTypeConverter.calculateMimeType(it) })
        } catch (e: IOException) {
            null
        }
    }
}
