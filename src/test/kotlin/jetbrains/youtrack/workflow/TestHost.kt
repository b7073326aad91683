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
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The program started once for all tests, the way the start does; each test makes its own data */
object TestHost {
    private val port: Int by lazy { ServerSocket(0).use { it.localPort } }
    val host: Host by lazy { Host(port).start() }
    private val counter = AtomicInteger()

    fun unique(prefix: String) = "$prefix${counter.incrementAndGet()}"

    fun zip(packageName: String, vararg scripts: Pair<String, String>): File = File.createTempFile("workflow-", ".zip").apply {
        deleteOnExit()
        ZipOutputStream(outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("package.json"))
            zip.write("""{"name": "$packageName"}""".toByteArray())
            scripts.forEach { (name, source) ->
                zip.putNextEntry(ZipEntry("$name.js"))
                zip.write(source.trimIndent().toByteArray())
            }
        }
    }

    fun project(): XdProject = host.let { transactional {
        val root = XdUser.findByLogin("root")!!
        val name = unique("P")
        XdProject.new { this.name = name; shortName = name; leader = root; team = XdUserGroup.new { this.name = "$name team" } }
    } }

    /** Imports the package and attaches it to the project */
    fun install(project: XdProject, packageName: String, vararg scripts: Pair<String, String>): XdPlugin {
        val plugin = transactional { XdPlugin.import("$packageName.zip", zip(packageName, *scripts)) }
        transactional { plugin.attach(project) }
        return plugin
    }

    fun issue(project: XdProject, summary: String): XdIssue = transactional {
        XdIssue.new { this.project = project; numberInProject = unique("").toLong(); this.summary = summary }
    }

    /** A call of the HTTP API as the user: the status and the body */
    fun http(method: String, path: String, json: String? = null, user: String = "root"): Pair<Int, String> = host.let {
        val connection = URL("http://127.0.0.1:$port/api/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:".toByteArray()))
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }
        connection.responseCode to body.orEmpty()
    }
}
