// Stand-in for the host product's attachments: a file's name, type and content, and who attached it.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.LogicException
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.xdLoggedInUserOrNull
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp
import java.io.InputStream

abstract class XdBaseAttachment(entity: Entity) : XdEntity(entity) {
    var name by xdStringProp()
    var extension by xdStringProp()
    var charset by xdStringProp()
    var mimeType by xdStringProp()
    var author by xdLink0_1(XdUser)

    /** The file, stored as the blob `content` */
    val content: InputStream? get() = entity.getBlob("content")

    fun setNameAndExtension(name: String) {
        this.name = name
        extension = name.substringAfterLast('.', "").ifEmpty { null }
    }

    /** Completes a new attachment: by the given user, or by the current one */
    fun doInit(author: XdUser?) {
        this.author = author ?: xdLoggedInUserOrNull
    }

    /** Replacing the content needs a license that allows it; the stand-in host holds no license, so it is refused */
    fun setContentWithLicenseCheck(content: InputStream?) {
        throw LogicException("No license allows replacing the content of attachment $name")
    }
}
