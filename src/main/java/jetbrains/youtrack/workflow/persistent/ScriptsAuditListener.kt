/*
 * Logs to the security log when a plugin entry is added while its plugin already has active
 * attached projects.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.model.BaseWorkflowEntityListener
import jetbrains.youtrack.scripts.persistent.getAttachedActiveProjects
import org.springframework.stereotype.Component

@Component("workflowRuleAuditListener")
class ScriptsAuditListener : BaseWorkflowEntityListener<XdPluginEntry>(XdPluginEntry) {
    override fun added(added: XdPluginEntry) {
        // The gate checks the plugin's projects, while the message lists the entry's own active
        // projects by name and falls back to "<no projects>" when that list is empty.
        if (added.plugin.getAttachedActiveProjects().isNotEmpty()) {
            securityLogging.logger.info {
                "Script [${added.name}] added and attached to projects: ${
                    if (added.getAttachedActiveProjects().isEmpty()) {
                        "<no projects>"
                    } else {
                        added.getAttachedActiveProjects().joinToString { it.name }
                    }
                }"
            }
        }
    }
}
