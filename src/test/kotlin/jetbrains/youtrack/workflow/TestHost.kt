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
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The program started once for all tests, the way the start does; each test makes its own data */
object TestHost {
    val host: Host by lazy { Host().start() }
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
}
