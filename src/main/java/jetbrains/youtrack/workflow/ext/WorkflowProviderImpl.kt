/*
 * Attaches workflow plugins to a project. One method attaches every plugin flagged for auto-attach
 * or named in a fixed set, and skips MPS-language packages. The other method resolves a single
 * workflow by name, trying the converter's new full name before its old one. The only state the
 * two share is the static name set and the injected converter.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.WorkflowNamesConverter
import jetbrains.youtrack.api.workflow.WorkflowProvider
import jetbrains.youtrack.core.app.XdPackageLanguage
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.attach
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class WorkflowProviderImpl : WorkflowProvider {

    companion object {

        /**
         * The query ORs these names with the autoAttach flag, so these plugins are attached even
         * when their flag is false.
         */
        private val predefinedWorkflowsToAutoAttach = setOf(
                "@jetbrains/youtrack-workflow-assignee-visibility-group",
                "@jetbrains/youtrack-workflow-clone-issue",
                "@jetbrains/youtrack-workflow-duplicates",
                "@jetbrains/youtrack-workflow-one-vote-comment",
                "@jetbrains/youtrack-workflow-subsystem-assignee",
                "@jetbrains/youtrack-workflow-subtasks",
                "@jetbrains/youtrack-workflow-update-fix-build"
        )

    }

    @Autowired
    lateinit var workflowNamesConverter: WorkflowNamesConverter

    override fun attachAutoAttachedWorkflows(project: XdProject) {
        // The flag and name condition runs as a database query, and the language check then runs
        // in memory on the resulting sequence. As a result, an MPS package is excluded even if its
        // name is in the predefined set.
        XdPlugin.filter { it.autoAttach.eq(true) or it.name.isIn(predefinedWorkflowsToAutoAttach) }
                .asSequence().filter { it.language != XdPackageLanguage.MPS }
                .forEach { it.attach(project) }
    }

    /**
     * If neither name resolves to a plugin, or getFullOldName returns null, nothing is attached
     * and no error is raised.
     */
    override fun attachWorkflow(name: String, project: XdProject) {
        (XdPlugin.find(workflowNamesConverter.getFullNewName(name)) ?: workflowNamesConverter.getFullOldName(name)?.let { XdPlugin.find(it) })?.attach(project)
    }
}
