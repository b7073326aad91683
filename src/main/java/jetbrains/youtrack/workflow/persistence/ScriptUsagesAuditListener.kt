/*
 * Entity listener for XdScriptUsage that writes attach and detach events to the security log.
 */
package jetbrains.youtrack.workflow.persistence

import jetbrains.youtrack.workflow.persistent.BaseWorkflowEntityListener

import kotlinx.dnq.util.hasChanges

import org.springframework.stereotype.Component

@Component
class ScriptUsagesAuditListener : BaseWorkflowEntityListener<XdScriptUsage>(XdScriptUsage) {
    override fun added(added: XdScriptUsage) {
        securityLogging.logger.info { "Script [${added.script.fullName}] attached to project: ${added.project.name}" }
    }

    override fun updated(old: XdScriptUsage, current: XdScriptUsage) {
        // Only a change to enabled is logged, so other edits to a usage leave no entry. The
        // message reads "attached to" when enabled is true and "detached from" when it is false.
        if (old.hasChanges(XdScriptUsage::enabled)) {
            securityLogging.logger.info { "Script [${current.script.name}] ${if (current.enabled) "attached to" else "detached from"} project ${current.project.name}" }
        }
    }
}
