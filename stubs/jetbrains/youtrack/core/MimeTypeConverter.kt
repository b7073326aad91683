// Stand-in for the host product's MIME type guessing from file names.
package jetbrains.youtrack.core

import java.net.URLConnection

object MimeTypeConverter {
    @JvmStatic
    fun calculateMimeType(fileName: String): String = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
}
