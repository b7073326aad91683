/*
 * Writes security-log entries when a plugin entry configuration that belongs to a project is
 * created, toggled or deleted. Each callback resolves the project name first and stays silent for
 * configurations not owned by an XdProjectPluginConfiguration.
 */
package jetbrains.youtrack.workflow.persistent

import jetbrains.youtrack.scripts.model.BaseWorkflowEntityListener
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class ScriptUsagesAuditListener :
        BaseWorkflowEntityListener<XdPluginEntryConfiguration>(XdPluginEntryConfiguration) {
    override fun added(added: XdPluginEntryConfiguration) {
        val projectName = added.getProjectName() ?: return
        securityLogging.logger.info { "Script [${added.entry.fullName}] attached to project: $projectName" }
    }

    override fun updated(old: XdPluginEntryConfiguration, current: XdPluginEntryConfiguration) {
        val projectName = current.getProjectName() ?: return
        // Only a change of the enabled flag is logged, and the new value picks the wording:
        // enabling reads "attached to" and disabling reads "detached from".
        if (old.hasChanges(XdPluginEntryConfiguration::enabled)) {
            securityLogging.logger.info {
                "Script [${current.entry.fullName}] ${if (current.enabled) "attached to" else "detached from"} project $projectName" }
        }
    }

    override fun removed(removed: XdPluginEntryConfiguration) {
        val projectName = removed.getProjectName() ?: return
        securityLogging.logger.info { "Script [${removed.entry.fullName}] detached from project $projectName" }
    }

    /**
     * Returns null when the owning plugin configuration is not project-level or has no project,
     * and that null suppresses logging.
     */
    private fun XdPluginEntryConfiguration.getProjectName(): String? {
        return (pluginConfiguration as? XdProjectPluginConfiguration)?.project?.name
    }
}
