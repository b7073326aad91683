/*
 * Starts one program instance on a free local port for all tests, lazily on first use. Before the
 * start it sets a system property naming a temporary folder of bundled workflows. Tests talk to
 * the instance over HTTP through request and upload, or create data directly in transactions
 * through project, issue and install. One shared counter feeds unique names, so tests don't clash
 * on the shared instance, and the same counter numbers the multipart boundaries.
 */
package jetbrains.youtrack.workflow

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.host.Host
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.import
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The program started once for all tests, the way the start does; each test makes its own data */
object TestHost {
    /**
     * The port is found by binding a socket to port 0, reading the port it got, and closing the
     * socket.
     */
    val port: Int by lazy { java.net.ServerSocket(0).use { it.localPort } }
    /**
     * The property is set before Host starts, because the folder is read at the start.
     */
    val host: Host by lazy { System.setProperty("predefinedWorkflows", bundledFolder().path); Host(port).start() }

    /** A bundled workflow, in the folder the setting `predefinedWorkflows` names at the start */
    const val BUNDLED = "@jetbrains/youtrack-workflow-bundled-test"

    /**
     * The folder holds a package.json named BUNDLED and two modules that export values but no
     * rule.
     */
    private fun bundledFolder(): File = java.nio.file.Files.createTempDirectory("bundled-").toFile().also { root ->
        val folder = File(root, "bundled-test").apply { mkdirs() }
        File(folder, "package.json").writeText("""{"name": "$BUNDLED"}""")
        File(folder, "first.js").writeText("exports.x = 1;")
        File(folder, "second.js").writeText("exports.y = 2;")
    }
    private val counter = AtomicInteger()
    private val client = HttpClient.newHttpClient()

    /**
     * The body is kept as a string so failing assertions can print it; json parses it again on
     * each access.
     */
    class Reply(val status: Int, val body: String) {
        val json: JsonNode get() = ObjectMapper().readTree(body)
    }

    /** A request under /api as the given user */
    fun request(method: String, path: String, json: String? = null, user: String = "root", accept: String = "application/json"): Reply {
        // Touching host forces the lazy start before the first request.
        host
        // Basic authentication sends the login with an empty password, as root unless another user
        // is given.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/$path"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:".toByteArray()))
            .header("Accept", accept).header("Content-Type", "application/json")
            .method(method, json?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody()).build()
        return client.send(request, HttpResponse.BodyHandlers.ofString()).let { Reply(it.statusCode(), it.body()) }
    }

    /** Uploads a zip as a form's file */
    fun upload(path: String, file: File?, fileName: String? = file?.name): Reply {
        host
        // Each upload draws its own boundary from the counter.
        val boundary = "boundary${counter.incrementAndGet()}"
        val body = java.io.ByteArrayOutputStream().apply {
            // A null file leaves only the closing boundary, which the import test expects to be
            // refused.
            if (file != null) {
                // The filename attribute is left out when fileName is null.
                write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"${fileName?.let { "; filename=\"$it\"" }.orEmpty()}\r\nContent-Type: application/zip\r\n\r\n".toByteArray())
                write(file.readBytes())
                write("\r\n".toByteArray())
            }
            write("--$boundary--\r\n".toByteArray())
        }.toByteArray()
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/$path"))
            .header("Content-Type", "multipart/form-data; boundary=$boundary").POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()
        return client.send(request, HttpResponse.BodyHandlers.ofString()).let { Reply(it.statusCode(), it.body()) }
    }

    /**
     * With an empty prefix the result is digits only, which issue turns into a number.
     */
    fun unique(prefix: String) = "$prefix${counter.incrementAndGet()}"

    /**
     * package.json is written first, then each script; names without a dot get ".js", and sources
     * are trimIndent-ed.
     */
    fun zip(packageName: String, vararg scripts: Pair<String, String>): File = File.createTempFile("workflow-", ".zip").apply {
        deleteOnExit()
        ZipOutputStream(outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("package.json"))
            zip.write("""{"name": "$packageName"}""".toByteArray())
            scripts.forEach { (name, source) ->
                zip.putNextEntry(ZipEntry(if ('.' in name) name else "$name.js"))
                zip.write(source.trimIndent().toByteArray())
            }
        }
    }

    /**
     * host.let forces the start before the transaction; the root user must exist, and the project
     * gets a new team group.
     */
    fun project(): XdProject = host.let { transactional {
        val root = XdUser.findByLogin("root")!!
        val name = unique("P")
        XdProject.new { this.name = name; shortName = name; leader = root; team = XdUserGroup.new { this.name = "$name team" } }
    } }

    /** Imports the package and attaches it to the project */
    fun install(project: XdProject, packageName: String, vararg scripts: Pair<String, String>): XdPlugin {
        // The import runs in its own transaction and is committed before the attach.
        val plugin = transactional { XdPlugin.import("$packageName.zip", zip(packageName, *scripts)) }
        transactional { plugin.attach(project) }
        return plugin
    }

    fun issue(project: XdProject, summary: String): XdIssue = transactional {
        // numberInProject comes from the shared counter, so issues never repeat a number.
        XdIssue.new { this.project = project; numberInProject = unique("").toLong(); this.summary = summary }
    }
}
