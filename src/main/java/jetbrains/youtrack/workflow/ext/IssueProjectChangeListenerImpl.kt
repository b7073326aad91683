/*
 * Records each document's project in the current transaction's rules runner. For issues, it also
 * resets project-dependent data when the project differs from the one last recorded. Outside a
 * transaction scope context the call is ignored.
 */
package jetbrains.youtrack.workflow.ext

import jetbrains.youtrack.api.workflow.configuration.DocumentProjectChangeListener
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueKey
import jetbrains.youtrack.persistent.issue.resetProjectData
import jetbrains.youtrack.scripts.persistent.getScriptingContextHolder
import jetbrains.youtrack.workflow.model.TransactionScopeContext
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service("workflowIssueProjectChangeListener")
class IssueProjectChangeListenerImpl : DocumentProjectChangeListener {
    override fun projectChanged(document: XdProjectDocument) {
        // Only the innermost scripting context is checked, and any other kind of context returns
        // early.
        val context = getScriptingContextHolder().tail as? TransactionScopeContext ?: return
        val rulesRunner = context.rulesRunner
        val document2project = rulesRunner.document2project
        // For example, the first call for a document always counts as changed, while a repeat call
        // with the same project does not.
        val changed = !document2project.containsKey(document) || document2project[document] != document.project
        if (changed) {
            document2project[document] = document.project
            if (document is XdIssue) {
                resetProjectData(document, document.isDraft, document.isNew, document.projectTrace.query(XdIssueKey::project eq document.project).isEmpty)
            }
        }
    }
}
