/*
 * Attaches the clone-to-draft rule of the clone-issue plugin to projects once the application
 * reaches RUNNING and the enabled flag is set. Inside a transaction, changed swaps in the workflow
 * user as a temporary server principal and looks up the plugin. It then gets the rule through
 * findOrLoadRule and attaches it to each project returned by getProjects for the clone rule but
 * not for clone-to-draft.
 */
package jetbrains.youtrack.workflow.refactorings

import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateListener
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.scripts.loader.ScriptFile
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.getAttachedProjects
import jetbrains.youtrack.workflow.persistent.XdWorkflowUser
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@LocalScoped
@Component
class WorkflowRefactoringApplicationListener : ApplicationStateListener {
    /**
     * Starts false, so changed does nothing until this is set.
     */
    var enabled = false

    override fun changed(newState: ApplicationState?) {
        // Runs on every change into RUNNING while enabled, and projects that already have
        // clone-to-draft are subtracted each time.
        if (enabled && newState == ApplicationState.RUNNING) {
            transactional {
                val user = XdWorkflowUser.get()
                val manager = principalManager
                try {
                    // Set before any query, and the finally block unsets it even if a lookup or
                    // attach throws.
                    manager.setTemporaryServerPrincipal(user.entity)
                    val plugin = XdPlugin.filter { it.name eq "@jetbrains/youtrack-workflow-clone-issue" }.firstOrNull()
                    if (plugin != null) {
                        val scripts = XdPluginEntry.filter { it.plugin eq plugin }.toList()
                        val cloneScript = scripts.firstOrNull { it.name == "clone" }
                        // Runs even when the clone rule is missing, so the rule may be loaded
                        // without being attached anywhere.
                        val cloneToDraftScript = findOrLoadRule(plugin)
                        // attach clone-to-draft to every project that uses clone but not clone-to-draft yet
                        if (cloneScript != null && cloneToDraftScript != null) {
                            (getProjects(cloneScript) - getProjects(cloneToDraftScript)).forEach { project ->
                                cloneToDraftScript.attach(project)
                            }
                        }
                    }
                    flush()
                } finally {
                    manager.unsetTemporaryServerPrincipal()
                }
            }
        }
    }

    /**
     * Looks the rule up by full name, and on a miss loads the bundled script into pkg and looks it
     * up again, returning null if it is still absent.
     */
    private fun findOrLoadRule(pkg: XdPlugin): XdPluginEntry? {
        val name = "@jetbrains/youtrack-workflow-clone-issue/clone-to-draft"
        val script = XdPluginEntry.findByFullName(name)
        if (script == null) {
            val resource = javaClass.classLoader.getResource("predefinedWorkflows/clone/clone-to-draft.js");
            val file = ScriptFile(name, resource);
            AuxiliaryScriptLoader.processScript(file, pkg)
            return XdPluginEntry.findByFullName(name)
        }
        return script
    }

    /**
     * For example, clone on A, B, C and clone-to-draft on B leaves A and C to attach.
     */
    private fun getProjects(script: XdPluginEntry): List<XdProject> {
        return script.getAttachedProjects()
    }
}
