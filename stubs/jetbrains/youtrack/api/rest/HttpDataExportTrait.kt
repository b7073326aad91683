// Stand-in for the host product's HttpDataExportTrait: headers of a response that hands a file to download.
package jetbrains.youtrack.api.rest

import javax.servlet.http.HttpServletResponse

interface HttpDataExportTrait {
    fun noCache(response: HttpServletResponse): HttpServletResponse = response.apply { setHeader("Cache-Control", "no-cache, no-store") }

    fun HttpServletResponse.withUtf8(): HttpServletResponse = apply { characterEncoding = "UTF-8" }

    fun HttpServletResponse.withMime(mime: String): HttpServletResponse = apply { contentType = mime }

    /** Sends the headers: the body is the file the caller writes next, whatever the resource method returns */
    fun HttpServletResponse.withAttachment(fileName: String): HttpServletResponse =
        apply { setHeader("Content-Disposition", "attachment; filename=\"$fileName\""); status = 200; flushBuffer() }
}
