/*
 * Entity listener that writes a security-log entry when a new XdScript is added.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.workflow.persistent.BaseWorkflowEntityListener

import org.springframework.stereotype.Component

@Component("workflowRuleAuditListener")
class ScriptsAuditListener : BaseWorkflowEntityListener<XdScript>(XdScript) {
    override fun added(added: XdScript) {
        // Logs only when the script's workflow already has projects. The projects named come from
        // the script's active usages.
        if (added.workflow.getProjects().isNotEmpty()) {
            securityLogging.logger.info { "Script [${added.name}] added and attached to projects: ${added.getActiveUsages().getProjectsString()}" }
        }
    }
}
